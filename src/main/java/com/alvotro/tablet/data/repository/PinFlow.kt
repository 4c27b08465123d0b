/*
 * Narrows a preferences flow to the stored PIN string, emitting once for each upstream snapshot.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits null when no PIN is stored.
        upstream.collect { preferences -> collector.emit(preferences[SettingsRepository.KEY_PIN]) }
    }
}

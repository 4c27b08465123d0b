/*
 * Streams the stored token from preferences, emitting once per upstream snapshot.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A missing key yields null rather than throwing.
        flow.collect { prefs -> collector.emit(prefs[SettingsRepository.KEY_TOKEN]) }
    }
}

/*
 * Narrows a preferences flow to the last-settings-update value, emitting one item for each
 * upstream snapshot.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastSettingsUpdateFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A missing key emits null, and repeated values are emitted again rather than
        // deduplicated.
        upstream.collect { preferences -> collector.emit(preferences[SettingsRepository.KEY_LAST_SETTINGS_UPDATE]) }
    }
}

/*
 * Maps every preferences snapshot to the saved equipment name, with one emission per snapshot.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EquipmentNameFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Repeats unchanged values without deduplication, and gives null when the key is missing.
        flow.collect { prefs -> collector.emit(prefs[SettingsRepository.KEY_EQUIPMENT_NAME]) }
    }
}

/*
 * Turns each preferences snapshot into the stored device password, collecting the upstream flow
 * anew for every collector.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DevicePasswordFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits null when the key is unset.
        flow.collect { prefs -> collector.emit(prefs[SettingsRepository.KEY_DEVICE_PASSWORD]) }
    }
}

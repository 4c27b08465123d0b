package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the stored local Bluetooth device and forwards it. */
class LocalBluetoothDeviceMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key is forwarded as null, so collectors must handle the no-device case
        // themselves.
        collector.emit(value[SettingsRepository.KEY_LOCAL_BLUETOOTH_DEVICE])
    }
}

package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the stored local Bluetooth device, or null when none is set. */
class LocalBluetoothDeviceFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every preferences write re-emits the device value, even when this key itself did not
        // change.
        upstream.collect(LocalBluetoothDeviceMapCollector(collector))
    }
}

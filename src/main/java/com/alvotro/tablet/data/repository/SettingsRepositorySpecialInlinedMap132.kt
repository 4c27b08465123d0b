package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the stored local Bluetooth device and forwards it. */
class SettingsRepositorySpecialInlinedMap132<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        // A missing key is forwarded as null, so collectors must handle the no-device case
        // themselves.
        collector.emit(it[SettingsRepository.KEY_LOCAL_BLUETOOTH_DEVICE])
    }
}

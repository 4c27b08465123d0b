/*
 * Stores the local Bluetooth device string under its settings key, overwriting any previous one.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLocalBluetoothDeviceEdit(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_LOCAL_BLUETOOTH_DEVICE] = value
}

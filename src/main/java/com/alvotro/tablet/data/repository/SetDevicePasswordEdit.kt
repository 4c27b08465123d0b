/*
 * Stores the device password string under its settings key, overwriting any previous value.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setDevicePasswordEdit(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_DEVICE_PASSWORD] = value
}

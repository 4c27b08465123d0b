/*
 * Records the last settings update string under its key, replacing the prior value.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLastSettingsUpdateEdit(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_LAST_SETTINGS_UPDATE] = value
}

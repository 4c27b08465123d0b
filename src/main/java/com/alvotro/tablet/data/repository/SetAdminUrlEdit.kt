/*
 * Writes the admin URL string into the given preferences, replacing any earlier value.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setAdminUrlEdit(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_ADMIN_URL] = value
}

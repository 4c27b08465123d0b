/*
 * Writes the local user's name string into the preferences, replacing any earlier value.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLocalUserNameEdit(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_LOCAL_USER_NAME] = value
}

/*
 * Writes the local user's gender string into the preferences, replacing any earlier value.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLocalUserGenderEdit(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_LOCAL_USER_GENDER] = value
}

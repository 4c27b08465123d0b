/*
 * Writes the gym id string into the mutable preferences, replacing any earlier value.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setGymIdEdit(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_GYM_ID] = value
}

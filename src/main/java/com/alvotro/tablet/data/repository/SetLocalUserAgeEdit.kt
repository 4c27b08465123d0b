/*
 * Saves the local user's age as text, so an age of 30 becomes "30".
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLocalUserAgeEdit(preferences: MutablePreferences, value: Int) {
    preferences[SettingsRepository.KEY_LOCAL_USER_AGE] = value.toString()
}

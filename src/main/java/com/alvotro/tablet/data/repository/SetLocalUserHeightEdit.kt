/*
 * Saves the local user's height as decimal text, so 175 is stored as "175".
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setLocalUserHeightEdit(preferences: MutablePreferences, value: Int) {
    preferences[SettingsRepository.KEY_LOCAL_USER_HEIGHT] = value.toString()
}

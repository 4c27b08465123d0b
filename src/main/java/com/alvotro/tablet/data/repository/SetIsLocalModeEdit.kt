/*
 * Saves the local-mode flag as text, so true is stored as "true".
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setIsLocalModeEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[SettingsRepository.KEY_IS_LOCAL_MODE] = value.toString()
}

package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

// Edit block for setScreenIdLocked — called from inside DataStore edit context
internal suspend fun setScreenIdLockedEdit(value: Boolean, preferences: MutablePreferences) {
    // Stored as the text "true" or "false"; readers compare against "true" rather than parsing.
    preferences[SettingsRepository.KEY_SCREEN_ID_LOCKED] = value.toString()
}

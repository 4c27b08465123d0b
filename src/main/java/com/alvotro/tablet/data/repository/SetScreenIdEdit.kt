package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

// Edit block for setScreenId — called from inside DataStore edit context
internal suspend fun setScreenIdEdit(value: String, preferences: MutablePreferences) {
    // Overwrites any previous screen id in the same edit transaction.
    preferences[SettingsRepository.KEY_SCREEN_ID] = value
}

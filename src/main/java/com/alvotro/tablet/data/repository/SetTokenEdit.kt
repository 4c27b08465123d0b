package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

// Edit block for setToken — called from inside DataStore edit context
internal suspend fun setTokenEdit(value: String, preferences: MutablePreferences) {
    // Replaces the stored token; passing an empty string keeps the key present.
    preferences[SettingsRepository.KEY_TOKEN] = value
}

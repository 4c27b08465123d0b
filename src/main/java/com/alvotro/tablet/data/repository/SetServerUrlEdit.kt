package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

// Edit block for setServerUrl — called from inside DataStore edit context
internal suspend fun setServerUrlEdit(value: String, preferences: MutablePreferences) {
    // The URL is saved as given, with no validation or normalising of its form.
    preferences[SettingsRepository.KEY_SERVER_URL] = value
}

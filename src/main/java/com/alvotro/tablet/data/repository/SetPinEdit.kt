package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

// Edit block for setPin — called from inside DataStore edit context
internal suspend fun setPinEdit(value: String, preferences: MutablePreferences) {
    // Stores the PIN string as given; an empty string is written, not removed.
    preferences[SettingsRepository.KEY_PIN] = value
}

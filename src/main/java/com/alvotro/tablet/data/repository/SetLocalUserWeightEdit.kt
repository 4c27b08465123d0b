package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

// Edit block for setLocalUserWeight — called from inside DataStore edit context
internal suspend fun setLocalUserWeightEdit(value: Int, preferences: MutablePreferences) {
    // The weight is stored as its decimal text, so readers of this key must parse it back to an
    // Int.
    preferences[SettingsRepository.KEY_LOCAL_USER_WEIGHT] = value.toString()
}

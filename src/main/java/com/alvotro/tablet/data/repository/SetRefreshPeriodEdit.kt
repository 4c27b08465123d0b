package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

// Edit block for setRefreshPeriod — called from inside DataStore edit context
internal suspend fun setRefreshPeriodEdit(value: String, preferences: MutablePreferences) {
    // The period is kept as raw text; nothing here checks it is a number.
    preferences[SettingsRepository.KEY_REFRESH_PERIOD] = value
}

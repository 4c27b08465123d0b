package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local user age (default 30) and forwards it. */
class LocalUserAgeMapCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing value or one that does not parse as an Int, such as "30.0", falls back to 30.
        collector.emit(value[SettingsRepository.KEY_LOCAL_USER_AGE]?.toIntOrNull() ?: 30)
    }
}

package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local user height (default 170) and forwards it. */
class LocalUserHeightMapCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Stored as text; a missing or non-numeric value such as "abc" or "170.5" falls back to
        // 170.
        collector.emit(value[SettingsRepository.KEY_LOCAL_USER_HEIGHT]?.toIntOrNull() ?: 170)
    }
}

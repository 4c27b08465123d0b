package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local user height (default 170) and forwards it. */
class SettingsRepositorySpecialInlinedMap152<T>(private val collector: FlowCollector<Int>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        // Stored as text; a missing or non-numeric value such as "abc" or "170.5" falls back to
        // 170.
        collector.emit(it[SettingsRepository.KEY_LOCAL_USER_HEIGHT]?.toIntOrNull() ?: 170)
    }
}

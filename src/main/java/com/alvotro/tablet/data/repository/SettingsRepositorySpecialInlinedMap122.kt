package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local-mode flag and forwards it. */
class SettingsRepositorySpecialInlinedMap122<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        // Only the exact string "true" counts; a missing key, "TRUE" or "1" all emit false.
        collector.emit(it[SettingsRepository.KEY_IS_LOCAL_MODE] == "true")
    }
}

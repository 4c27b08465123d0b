package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local-mode flag and forwards it. */
class IsLocalModeMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only the exact string "true" counts; a missing key, "TRUE" or "1" all emit false.
        collector.emit(value[SettingsRepository.KEY_IS_LOCAL_MODE] == "true")
    }
}

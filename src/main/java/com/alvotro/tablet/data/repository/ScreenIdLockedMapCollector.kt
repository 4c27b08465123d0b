/*
 * Maps each preferences snapshot to the screen-id-locked flag for the wrapped collector.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ScreenIdLockedMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only the exact string "true" yields true, so a missing key or any other text yields
        // false.
        collector.emit(value[SettingsRepository.KEY_SCREEN_ID_LOCKED] == "true")
    }
}

/*
 * Reads the screen id key from each preferences snapshot and emits it downstream, null when the
 * key is absent.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ScreenIdMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val screenId = value[SettingsRepository.KEY_SCREEN_ID]
        collector.emit(screenId)
    }
}

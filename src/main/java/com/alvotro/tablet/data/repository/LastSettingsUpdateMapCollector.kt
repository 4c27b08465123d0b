/*
 * Passes on only the last-settings-update value of each preferences snapshot to the wrapped
 * collector, or null when the key is absent.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastSettingsUpdateMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[SettingsRepository.KEY_LAST_SETTINGS_UPDATE])
}

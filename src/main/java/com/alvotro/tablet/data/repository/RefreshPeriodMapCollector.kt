/*
 * Forwards the refresh period exactly as stored, a raw string with no parsing, and null when the
 * key is missing.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RefreshPeriodMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val refreshPeriod = value[SettingsRepository.KEY_REFRESH_PERIOD]
        collector.emit(refreshPeriod)
    }
}

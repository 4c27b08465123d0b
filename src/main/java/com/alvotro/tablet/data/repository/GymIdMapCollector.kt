/*
 * Reads the gym id key from each snapshot and passes it downstream unchanged, so a missing key
 * yields null.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GymIdMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val gymId = value[SettingsRepository.KEY_GYM_ID]
        collector.emit(gymId)
    }
}

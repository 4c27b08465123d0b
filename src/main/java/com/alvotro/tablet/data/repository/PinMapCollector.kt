/*
 * Passes on just the stored PIN from each preferences snapshot it receives, or null if the key is
 * unset.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PinMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) = collector.emit(value[SettingsRepository.KEY_PIN])
}

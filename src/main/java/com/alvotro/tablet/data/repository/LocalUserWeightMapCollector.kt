package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local user weight (default 70) and forwards it. */
class LocalUserWeightMapCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing or unparsable value such as "70kg" becomes 70; negative numbers like "-5" pass
        // through.
        collector.emit(value[SettingsRepository.KEY_LOCAL_USER_WEIGHT]?.toIntOrNull() ?: 70)
    }
}

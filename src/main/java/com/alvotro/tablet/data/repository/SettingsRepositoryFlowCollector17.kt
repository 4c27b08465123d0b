package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryFlowCollector17<T>(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val age = value[SettingsRepository.KEY_LOCAL_USER_AGE]?.toIntOrNull()
        // A missing or unparsable age yields 30, the default local user age.
        collector.emit(age ?: 30)
    }
}

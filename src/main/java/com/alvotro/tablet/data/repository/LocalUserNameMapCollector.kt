package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local user name and forwards it. */
class LocalUserNameMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent name passes through as null; an empty stored string is forwarded unchanged.
        collector.emit(value[SettingsRepository.KEY_LOCAL_USER_NAME])
    }
}

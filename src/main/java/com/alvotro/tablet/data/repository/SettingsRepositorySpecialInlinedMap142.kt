package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the local user name and forwards it. */
class SettingsRepositorySpecialInlinedMap142<T>(private val collector: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        // An absent name passes through as null; an empty stored string is forwarded unchanged.
        collector.emit(it[SettingsRepository.KEY_LOCAL_USER_NAME])
    }
}

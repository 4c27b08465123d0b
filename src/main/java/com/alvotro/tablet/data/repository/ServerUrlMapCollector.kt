/*
 * Maps each preferences snapshot to its server URL entry; a snapshot lacking the key emits null
 * rather than a default.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val serverUrl = value[SettingsRepository.KEY_SERVER_URL]
        collector.emit(serverUrl)
    }
}

/*
 * Maps each preferences snapshot to its admin URL entry; an unchanged value is emitted again,
 * since nothing filters duplicates.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdminUrlMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val adminUrl = value[SettingsRepository.KEY_ADMIN_URL]
        collector.emit(adminUrl)
    }
}

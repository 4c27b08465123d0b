package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether the operator mode is the local one. */
class LocalModeFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            // A missing mode key yields null, which never equals "true", so an unset mode emits
            // false rather than failing.
            collector.emit(it[SettingsRepository.KEY_IS_LOCAL_MODE] == "true")
        }
    }
}

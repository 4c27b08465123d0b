package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the local user name, or null when none is set. */
class LocalUserNameFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Emits once per upstream snapshot, so repeated identical names reach the collector
        // without deduplication.
        upstream.collect(LocalUserNameMapCollector(collector))
    }
}

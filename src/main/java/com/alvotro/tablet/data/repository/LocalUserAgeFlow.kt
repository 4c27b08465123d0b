package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalUserAgeFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    /**
     * Each Preferences snapshot from upstream becomes one Int via
     * LocalUserAgeMapCollector; collection finishes when upstream does.
     */
    override suspend fun collect(collector: FlowCollector<Int>) = upstream.collect(LocalUserAgeMapCollector(collector))
}

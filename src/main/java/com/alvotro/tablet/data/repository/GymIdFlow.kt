/*
 * Exposes the stored gym id as a flow, emitting once per upstream preferences snapshot through
 * GymIdMapCollector.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GymIdFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) = upstream.collect(GymIdMapCollector(collector))
}

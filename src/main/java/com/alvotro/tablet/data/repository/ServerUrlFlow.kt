/*
 * Exposes the stored server URL as a nullable flow, one emission per upstream preferences
 * snapshot.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerUrlFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) = upstream.collect(ServerUrlMapCollector(collector))
}

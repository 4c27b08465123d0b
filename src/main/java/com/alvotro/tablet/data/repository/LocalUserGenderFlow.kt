/*
 * Exposes the local user gender as a non-null string flow, one emission per upstream preferences
 * snapshot.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalUserGenderFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) = upstream.collect(LocalUserGenderMapCollector(collector))
}

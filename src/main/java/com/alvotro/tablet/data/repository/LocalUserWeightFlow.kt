/*
 * Turns a preferences stream into the local user weight, falling back to 70 when the entry is
 * missing or not an integer.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the local user weight. */
class LocalUserWeightFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each snapshot emits one weight; for example, "72" emits 72.
        upstream.collect(LocalUserWeightMapCollector(collector))
    }
}

/*
 * Turns a preferences stream into the local user height, falling back to 170 when the entry is
 * missing or not an integer.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the local user height. */
class LocalUserHeightFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each snapshot emits one height; for example, "abc" emits 170.
        upstream.collect(LocalUserHeightMapCollector(collector))
    }
}

/*
 * Turns a preferences stream into a Boolean stream that is true only when the local-mode entry is
 * stored as the string "true".
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether local mode is switched on. */
class IsLocalModeFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each snapshot passes through a new mapping collector, so missing or other values emit
        // false.
        upstream.collect(IsLocalModeMapCollector(collector))
    }
}

/*
 * Reads the gender key from each snapshot and emits "male" when the key is absent, so downstream
 * never sees null.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LocalUserGenderMapCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val gender = value[SettingsRepository.KEY_LOCAL_USER_GENDER]
        collector.emit(gender ?: "male")
    }
}

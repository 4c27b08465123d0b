/*
 * Stores the equipment name string under its settings key, overwriting any previous value.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setEquipmentNameEdit(preferences: MutablePreferences, value: String) {
    preferences[SettingsRepository.KEY_EQUIPMENT_NAME] = value
}

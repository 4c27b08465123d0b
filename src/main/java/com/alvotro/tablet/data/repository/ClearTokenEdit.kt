/*
 * Removes the stored token entry from the given mutable preferences, leaving other keys untouched.
 */
package com.alvotro.tablet.data.repository

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearTokenEdit(preferences: MutablePreferences) {
    preferences.remove(SettingsRepository.KEY_TOKEN)
}

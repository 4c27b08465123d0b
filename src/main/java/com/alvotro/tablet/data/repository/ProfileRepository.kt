/*
 * Stores a list of profiles as one JSON array string in a DataStore, and the id of the selected
 * profile under a separate key. Each change reads the whole list through getProfiles, edits it in
 * memory and writes the whole array back through saveProfiles. Adding the first profile selects
 * it, and deleting the selected profile moves the selection to the first profile left, so that
 * case never leaves a dangling id.
 */
package com.alvotro.tablet.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Repository for profile CRUD operations.
 * Profiles are stored as JSON array in DataStore.
 */
class ProfileRepository(
    private val context: Context
) {
    companion object {
        private val KEY_PROFILES = stringPreferencesKey("profiles_json")
        private val KEY_SELECTED_PROFILE_ID = stringPreferencesKey("selected_profile_id")
    }

    /**
     * When nothing is stored yet, the flow yields "[]", so parsing gives an empty list instead of
     * failing.
     */
    val profilesJson: Flow<String> = context.getProfileDataStore().data.map { prefs ->
        prefs[KEY_PROFILES] ?: "[]"
    }

    /**
     * Emits null until an id is set, and again after clearSelectedProfileId removes it.
     */
    val selectedProfileId: Flow<String?> = context.getProfileDataStore().data.map { prefs ->
        prefs[KEY_SELECTED_PROFILE_ID]
    }

    suspend fun getProfiles(): List<Profile> {
        val json = profilesJson.first()
        return parseProfiles(json)
    }

    suspend fun getSelectedProfileId(): String? = selectedProfileId.first()

    suspend fun getSelectedProfile(): Profile? {
        val id = getSelectedProfileId() ?: return null
        // A stored id that matches no profile also yields null.
        return getProfiles().find { it.id == id }
    }

    suspend fun addProfile(profile: Profile) {
        val profiles = getProfiles().toMutableList()
        profiles.add(profile)
        saveProfiles(profiles)
        // Auto-select if this is the first profile
        if (profiles.size == 1) {
            setSelectedProfileId(profile.id)
        }
    }

    suspend fun updateProfile(profile: Profile) {
        val profiles = getProfiles().toMutableList()
        val index = profiles.indexOfFirst { it.id == profile.id }
        // An unknown id changes nothing and writes nothing.
        if (index >= 0) {
            profiles[index] = profile
            saveProfiles(profiles)
        }
    }

    suspend fun deleteProfile(profileId: String) {
        val profiles = getProfiles().toMutableList()
        // Removes every entry with that id, duplicates included. An unknown id still rewrites the
        // unchanged list.
        profiles.removeAll { it.id == profileId }
        saveProfiles(profiles)
        // If deleted profile was selected, select first remaining or clear
        val selectedId = getSelectedProfileId()
        // Example: deleting the selected "b" from [a, b, c] leaves [a, c] and selects "a".
        if (selectedId == profileId) {
            if (profiles.isNotEmpty()) {
                setSelectedProfileId(profiles.first().id)
            } else {
                clearSelectedProfileId()
            }
        }
    }

    suspend fun setSelectedProfileId(profileId: String) {
        context.getProfileDataStore().edit { prefs ->
            prefs[KEY_SELECTED_PROFILE_ID] = profileId
        }
    }

    suspend fun clearSelectedProfileId() {
        context.getProfileDataStore().edit { prefs ->
            prefs.remove(KEY_SELECTED_PROFILE_ID)
        }
    }

    /**
     * Replaces the whole stored array, so the list passed in must be complete.
     */
    private suspend fun saveProfiles(profiles: List<Profile>) {
        val json = org.json.JSONArray()
        profiles.forEach { json.put(it.toJson()) }
        context.getProfileDataStore().edit { prefs ->
            prefs[KEY_PROFILES] = json.toString()
        }
    }

    private fun parseProfiles(json: String): List<Profile> {
        return try {
            val array = org.json.JSONArray(json)
            // A bad entry is skipped alone, so the next add, update or delete keeps every other one.
            (0 until array.length()).mapNotNull { i ->
                try { Profile.fromJson(array.getJSONObject(i)) } catch (e: Exception) { null }
            }
        } catch (e: Exception) {
            // Text that is no JSON array at all yields an empty list.
            emptyList()
        }
    }
}

/*
 * Holds screen state in a shared MutableStateFlow and keeps it in step with the profiles stored in
 * ProfileRepository. Setters change one UI field each. Profile add, update and delete first change
 * the repository and then reread it through loadProfiles. Selecting a profile saves its id and
 * copies that profile's details into the displayed and local user fields.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.data.repository.Profile
import com.alvotro.tablet.data.repository.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The state flow is passed in rather than created here, so whoever builds this view model shares
 * the same state object.
 */
class MainViewModel(
    application: Application,
    private val profileRepo: ProfileRepository,
    internal val _uiState: MutableStateFlow<UiState>
) : AndroidViewModel(application) {

    /**
     * update runs the copy on the latest value and retries if another writer changed it first, so
     * setters for different fields never undo one another.
     */
    fun updateIsLocalMode(value: Boolean) { _uiState.update { it.copy(isLocalMode = value) } }
    fun updateLocalBluetoothDevice(value: String) { _uiState.update { it.copy(localBluetoothDevice = value) } }
    fun updateLocalUserName(value: String) { _uiState.update { it.copy(localUserName = value) } }
    fun updateLocalUserHeight(value: Int) { _uiState.update { it.copy(localUserHeight = value) } }
    fun updateLocalUserWeight(value: Int) { _uiState.update { it.copy(localUserWeight = value) } }
    fun updateLocalUserAge(value: Int) { _uiState.update { it.copy(localUserAge = value) } }
    fun updateLocalUserGender(value: String) { _uiState.update { it.copy(localUserGender = value) } }

    // ── Profiles ──────────────────────────────────────────────────────────

    private fun loadProfiles() {
        viewModelScope.launch {
            val profiles = profileRepo.getProfiles()
            val selId    = profileRepo.getSelectedProfileId()
            val selected = profiles.find { it.id == selId }
            // Name and age are replaced only when local mode is on and the saved id matches a
            // loaded profile. Otherwise the current values stay.
            _uiState.update { it.copy(
                profiles = profiles,
                selectedProfileId = selId,
                // In local mode, use the selected profile's name/age for display
                userName = if (it.isLocalMode && selected != null) selected.name else it.userName,
                userAge  = if (it.isLocalMode && selected != null) selected.age  else it.userAge
            ) }
        }
    }

    /**
     * loadProfiles starts its own coroutine, so the reread begins only after the repository call
     * has returned.
     */
    fun addProfile(profile: Profile) {
        viewModelScope.launch {
            profileRepo.addProfile(profile)
            loadProfiles()
        }
    }

    fun updateProfile(profile: Profile) {
        viewModelScope.launch {
            profileRepo.updateProfile(profile)
            loadProfiles()
        }
    }

    fun deleteProfile(profileId: String) {
        viewModelScope.launch {
            profileRepo.deleteProfile(profileId)
            loadProfiles()
        }
    }

    fun selectProfile(profileId: String) {
        viewModelScope.launch {
            profileRepo.setSelectedProfileId(profileId)
            val profiles = profileRepo.getProfiles()
            val sel = profiles.find { it.id == profileId }
            // If no profile has this id, the id is still recorded but every user field keeps its
            // previous value.
            _uiState.update { s ->
                s.copy(
                    selectedProfileId = profileId,
                    userName = sel?.name ?: s.userName,
                    userAge  = sel?.age  ?: s.userAge,
                    localUserName = sel?.name ?: s.localUserName,
                    localUserAge  = sel?.age  ?: s.localUserAge,
                    localUserHeight = sel?.height ?: s.localUserHeight,
                    localUserWeight = sel?.weight ?: s.localUserWeight,
                    localUserGender = sel?.gender ?: s.localUserGender
                )
            }
        }
    }

    /**
     * Only switches the screen. The profile list is not reloaded here.
     */
    fun goToProfiles() = _uiState.update { it.copy(currentScreen = Screen.PROFILE) }

}

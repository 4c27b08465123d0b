/*
 * Holds the tablet's UI state and, when loadSettings runs, copies every stored setting into it
 * before choosing one of three startup paths. An unconfigured device hands off to
 * autoConfigureFromAdmin. Local mode sets the active user from the stored local profile and marks
 * a session active without any network setup. Otherwise the stored token and server URL are
 * loaded, an ApiService is built from the URL, and session state and the server URL are refreshed.
 * All of this runs in viewModelScope, so it is cancelled when the view model is cleared.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.data.repository.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepo = SettingsRepository(application)
    /**
     * Stays null until loadSettings reaches the server path, which needs a configured device that
     * is not in local mode.
     */
    private var token: String? = null
    /**
     * Created only when a non-empty server URL is stored, so it remains null when configuration is
     * missing, in local mode, or when the URL is empty.
     */
    private var apiService: ApiService? = null
    /**
     * Every write goes through update with copy, so fields not named in a write keep their
     * previous values.
     */
    private val _uiState = MutableStateFlow(UiState())

    private fun loadSettings() {
        viewModelScope.launch {
            val isConfigured = settingsRepo.isConfigured()
            val hasPin = settingsRepo.hasPin()
            val isLocalMode = settingsRepo.getIsLocalMode()
            Log.d("MainViewModel", "loadSettings: isConfigured=$isConfigured, hasPin=$hasPin, isLocalMode=$isLocalMode")

            // Missing stored strings fall back to defaults: an unset gym id becomes "1" and an
            // unset local user name becomes "User". needCreatePin is true only when no PIN is
            // stored.
            _uiState.update {
                it.copy(
                    currentScreen = Screen.HOME,
                    gymId = settingsRepo.getGymId() ?: "1",
                    screenId = settingsRepo.getScreenId() ?: "",
                    adminUrl = settingsRepo.getAdminUrl() ?: "https://admin.example/server/",
                    serverUrl = settingsRepo.getServerUrl() ?: "",
                    refreshPeriod = settingsRepo.getRefreshPeriod() ?: "day",
                    devicePassword = settingsRepo.getDevicePassword() ?: "",
                    equipmentName = settingsRepo.getEquipmentName() ?: "",
                    lastSettingsUpdate = settingsRepo.getLastSettingsUpdate() ?: "",
                    needCreatePin = !hasPin,
                    isConfigured = isConfigured,
                    isLocalMode = isLocalMode,
                    localBluetoothDevice = settingsRepo.getLocalBluetoothDevice() ?: "",
                    localUserName = settingsRepo.getLocalUserName() ?: "User",
                    localUserHeight = settingsRepo.getLocalUserHeight(),
                    localUserWeight = settingsRepo.getLocalUserWeight(),
                    localUserAge = settingsRepo.getLocalUserAge(),
                    localUserGender = settingsRepo.getLocalUserGender(),
                    screenIdLocked = settingsRepo.getScreenIdLocked()
                )
            }

            // The settings published above stay in place, but returning here skips both local-mode
            // setup and API setup.
            if (!isConfigured) {
                Log.d("MainViewModel", "loadSettings: not configured, auto-configuring from admin")
                autoConfigureFromAdmin()
                return@launch
            }

            if (isLocalMode) {
                Log.d("MainViewModel", "loadSettings: local mode, skipping API setup")
                // In local mode the stored local user becomes the active user directly
                _uiState.update {
                    it.copy(
                        userName = settingsRepo.getLocalUserName() ?: "User",
                        userAge = settingsRepo.getLocalUserAge(),
                        bluetoothDevice = settingsRepo.getLocalBluetoothDevice(),
                        hasActiveSession = true,
                        sessionExpired = false
                    )
                }
                return@launch
            }

            // The token is read before the URL check, so it is loaded even when no ApiService gets
            // built.
            token = settingsRepo.getToken()
            val serverUrl = settingsRepo.getServerUrl()
            Log.d("MainViewModel", "loadSettings: token=${if (token.isNullOrEmpty()) "<empty>" else "<set>"}, serverUrl=$serverUrl")

            // With a null or empty URL, neither refresh runs and apiService stays null.
            if (!serverUrl.isNullOrEmpty()) {
                apiService = ApiService.create(serverUrl)
                Log.d("MainViewModel", "loadSettings: calling refreshSessionState")
                // Both refreshes run only after apiService has been created from the stored URL
                // just above.
                refreshSessionState()
                refreshServerUrlFromAdmin()
            }
        }
    }

}

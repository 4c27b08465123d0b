/*
 * Holds the tablet screen's state in one MutableStateFlow of UiState and changes it through copy,
 * so each handler touches only its own fields. Most setters just store what was typed, while the
 * screen-ID lock is also saved through settingsRepo. Updates run in order: checkForUpdates, then
 * downloadAndInstallUpdate using the stored updateInfo, or dismissUpdate to clear it. All
 * background work runs on viewModelScope.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.data.repository.SettingsRepository
import com.alvotro.tablet.update.UpdateManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "MainViewModel"
        private const val GYM_ID = "1"
        private const val ADMIN_URL = "https://admin.gymtablet.example/server/"
    }

    // Preferences
    private val settingsRepo = SettingsRepository(application)

    // Update manager
    private val updateManager = UpdateManager(application)


    /**
     * Every handler writes through update with a copy, which applies each change atomically even
     * when coroutines write at the same time.
     */
    private val _uiState = MutableStateFlow(UiState())

    /**
     * Reads the companion constants and the device ID, logs the combined request path, and then
     * starts the work in a coroutine so the caller does not wait.
     */
    private fun autoConfigureFromAdmin() {
        val adminUrl = ADMIN_URL
        val gymId = GYM_ID
        val deviceId = getAndroidId()

        Log.d(TAG, "=== AUTO-CONFIGURE START ===")
        Log.d(TAG, "API URL: $adminUrl$gymId/$deviceId")

        viewModelScope.launch {
            autoConfigureWork(adminUrl, gymId, deviceId, this@MainViewModel)
        }
    }

    /**
     * Each flow gets its own launch because collect suspends while its flow stays active, so a
     * second collect in the same coroutine would not be reached.
     */
    private fun observeBle() {
        viewModelScope.launch {
            getBleManager().heartRate.collect(heartRateCollector(this@MainViewModel))
        }

        viewModelScope.launch {
            getBleManager().state.collect(bleStateCollector(this@MainViewModel))
        }
    }

    private fun observeUpdateState() {
        viewModelScope.launch {
            getUpdateManager().state.collect(updateStateCollector(this@MainViewModel))
        }
    }

    fun checkForUpdates() {
        val currentState = _uiState.value
        // Use configured admin URL and gym ID, or defaults
        val adminUrl = currentState.adminUrl.ifEmpty { ADMIN_URL }
        val gymId = currentState.gymId.ifEmpty { GYM_ID }

        Log.d(TAG, "Checking for updates: adminUrl=$adminUrl, gymId=$gymId")

        viewModelScope.launch {
            getUpdateManager().checkForUpdates(adminUrl, gymId)
        }
    }

    fun downloadAndInstallUpdate() {
        // Returns without launching when no update info is held.
        val update = _uiState.value.updateInfo ?: return
        viewModelScope.launch {
            getUpdateManager().downloadUpdate(update)
        }
    }

    fun dismissUpdate() {
        _uiState.update {
            it.copy(
                updateAvailable = false,
                updateInfo = null
            )
        }
        // The UI fields are cleared before the update manager is reset.
        updateManager.reset()
    }

    // UI Event Handlers
    fun updatePinInput(pin: String) {
        // A bad value is rejected whole, not trimmed: "12345" or "12a" keeps the old pinInput, and
        // "" passes and clears it.
        if (pin.length <= 4 && pin.all { it.isDigit() }) {
            _uiState.update { it.copy(pinInput = pin) }
        }
    }



    fun updateGymId(value: String) {
        // Stored as typed; checkForUpdates treats an empty value as GYM_ID.
        _uiState.update { it.copy(gymId = value) }
    }

    fun updateScreenId(value: String) {
        // Auto-lowercase
        _uiState.update { it.copy(screenId = value.lowercase()) }
    }

    fun updateScreenIdLocked(value: Boolean) {
        // The state changes at once so the UI updates right away, and the value is saved
        // afterwards in the background.
        _uiState.update { it.copy(screenIdLocked = value) }
        viewModelScope.launch {
            settingsRepo.setScreenIdLocked(value)
        }
    }

    fun applySpareDevice(targetScreenId: String?) {
        viewModelScope.launch {
            applySpareDeviceWork(targetScreenId, this@MainViewModel)
        }
    }

    /**
     * Stored as typed; checkForUpdates treats an empty value as ADMIN_URL.
     */
    fun updateAdminUrl(value: String) {
        _uiState.update { it.copy(adminUrl = value) }
    }

    fun updateServerUrl(value: String) {
        _uiState.update { it.copy(serverUrl = value) }
    }

    fun updateRefreshPeriod(value: String) {
        _uiState.update { it.copy(refreshPeriod = value) }
    }

    fun updateDevicePassword(value: String) {
        _uiState.update { it.copy(devicePassword = value) }
    }


}

/*
 * Keeps the tablet's screen state in one StateFlow that is changed only by copying the current
 * value, saves server-mode settings and logs in, and passes BLE commands on to the manager. Server
 * setup reads a snapshot of the state, writes each setting to the repository, builds the API
 * client from the server URL and logs in. On success it stores the token, moves to the home screen
 * and refreshes session state. Navigation methods only change the screen field and related flags.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.ble.BleDevice
import com.alvotro.tablet.ble.BleManager
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.data.api.LoginRequest
import com.alvotro.tablet.data.repository.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val settingsRepo: SettingsRepository
    var apiService: ApiService? = null
    var token: String? = null

    private val bleManager: BleManager

    private val _uiState = MutableStateFlow(UiState())

    /**
     * Server mode: save settings, login, and proceed.
     */
    private fun saveServerModeSettings() {
        // The snapshot is read before launching, so the coroutine saves the values present at call
        // time even if fields change while it runs.
        val state = _uiState.value
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // Save PIN if required
                if (state.needsPin) {
                    settingsRepo.setPin(state.pinInput)
                }

                // Every setting is written before login, so they stay stored even when the login
                // that follows fails.
                settingsRepo.setIsLocalMode(false)
                settingsRepo.setGymId(state.gymId)
                settingsRepo.setScreenId(state.screenId)
                settingsRepo.setAdminUrl(state.adminUrl)
                settingsRepo.setServerUrl(state.serverUrl)
                settingsRepo.setRefreshPeriod(state.refreshPeriod)
                settingsRepo.setDevicePassword(state.devicePassword)

                apiService = ApiService.create(state.serverUrl)

                val loginReq = LoginRequest(state.screenId, state.devicePassword)
                val loginResp = apiService?.login(loginReq)

                // A non-successful response, or a null client, shows "Login failed"; a thrown
                // exception is handled in the catch instead and shows its own message.
                if (loginResp?.isSuccessful == true) {
                    val body = loginResp.body()!!
                    // The token is kept in memory for later calls and also persisted through the
                    // repository.
                    token = body.token
                    settingsRepo.setToken(body.token)
                    settingsRepo.setEquipmentName(body.equipmentName)
                    _uiState.update { it.copy(
                        screen = Screen.HOME,
                        isLoading = false,
                        isConnected = true,
                        isLocalMode = false,
                        equipmentName = body.equipmentName,
                        hasAuthorized = true
                    )}
                    // Runs only after the state has switched to HOME with hasAuthorized set.
                    refreshSessionState()
                } else {
                    _uiState.update { it.copy(isLoading = false, error = "Login failed") }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Save settings error", e)
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    fun verifyPin(pin: String): Boolean {
        // Blocks the calling thread until the stored PIN's first value is read, then compares the
        // two strings exactly.
        return kotlinx.coroutines.runBlocking {
            pin == settingsRepo.getPin().first()
        }
    }

    fun navigateTo(screen: Screen) {
        // Clearing the error here drops any message from the previous screen.
        _uiState.update { it.copy(screen = screen, error = null) }
    }

    fun goToSettings() {
        // ✅ Reset filter when entering settings
        _uiState.update { it.copy(screen = Screen.SETTINGS, settingsFilter = "") }
    }

    fun goToHome() {
        _uiState.update { it.copy(screen = Screen.HOME, error = null) }
    }

    fun startBleScan() {
        android.util.Log.e("MainViewModel", ">>> startBleScan called <<<")
        // The BLE methods only log and forward to the manager; they return no result, so outcomes
        // arrive through the manager itself.
        bleManager.startScan()
    }

    fun stopBleScan() {
        android.util.Log.e("MainViewModel", ">>> stopBleScan called <<<")
        bleManager.stopScan()
    }

    fun connectToDevice(device: BleDevice) {
        android.util.Log.e("MainViewModel", ">>> connectToDevice: ${device.name} <<<")
        bleManager.connectToDevice(device)
    }

    fun disconnectBle() {
        android.util.Log.e("MainViewModel", ">>> disconnectBle called <<<")
        bleManager.disconnect()
    }

}

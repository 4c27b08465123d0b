/*
 * Keeps the tablet's screen state in one MutableStateFlow of UiState, and every change is a
 * copy-based update that keeps the fields it doesn't touch. Calls to the admin server run in
 * viewModelScope coroutines. One call fetches a bare server URL for the gym. The other pulls this
 * device's screen settings and applies them to the state and then to SettingsRepository, but only
 * when both screen ID and server URL come back. Saving first checks the PIN, then branches by
 * mode. Each path reads one state snapshot before launching, so edits made during a request don't
 * reach it.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.data.api.AdminApiService
import com.alvotro.tablet.data.repository.SettingsRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// ========================================
// ViewModel
// ========================================

class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Built from the Application context and shared by the refresh path and the local-mode save
     * path.
     */
    private val settingsRepo = SettingsRepository(application)
    
    /**
     * Every write goes through update with copy, which applies the change atomically against the
     * latest value rather than the snapshot a method started from.
     */
    private val _uiState = MutableStateFlow(UiState())
    
    /**
     * Returns at once when no gym ID is set. Otherwise it sets isLoading and clears the old error
     * before the request, and every outcome (success, HTTP failure or exception) sets isLoading
     * back to false.
     */
    fun fetchServerUrl() {
        val state = _uiState.value
        val gymId = state.gymId
        if (gymId.isEmpty()) return
        
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            
            try {
                // adminUrl comes from the same pre-launch snapshot as gymId, so the two always
                // match.
                val adminUrl = state.adminUrl
                val api = AdminApiService.create(adminUrl)
                val response = api.getServerUrl(gymId)
                
                if (response.isSuccessful) {
                    // The body is handled as plain text: it is trimmed, then one pair of double
                    // quotes is removed only if it is at both ends. So "abc" in quotes becomes
                    // abc, while a null body gives an empty serverUrl instead of an error.
                    val serverUrl = response.body()?.trim()?.removeSurrounding("\"") ?: ""
                    _uiState.update { it.copy(isLoading = false, serverUrl = serverUrl) }
                } else {
                    // A non-success response sets a fixed message and leaves serverUrl unchanged.
                    _uiState.update { it.copy(isLoading = false, error = "Failed to fetch server URL") }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Fetch server URL error", e)
                // The stack trace goes only to the log. The UI error is the exception's own
                // message.
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }
    
    /**
     * Stamps the message with local time as HH:mm:ss, for example "[14:05:09] OK: A1", logs it and
     * keeps only this latest line in debugLog.
     */
    private fun debug(msg: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val fullMsg = "[$time] $msg"
        Log.e("MainViewModel", fullMsg)
        _uiState.update { it.copy(debugLog = fullMsg) }
    }
    
    /**
     * Skips with a debug line in local mode or before setup is done.
     */
    fun refreshServerUrlFromAdmin() {
        val state = _uiState.value
        
        // 로컬 모드이거나 미설정 상태면 스킵
        if (state.isLocalMode || !state.isConfigured) {
            debug("SKIP: local=${state.isLocalMode} cfg=${state.isConfigured}")
            return
        }
        
        // An empty gym ID falls back to "1" here, unlike fetchServerUrl, which returns early.
        val gymId = state.gymId.ifEmpty { "1" }
        val androidId = getAndroidId()
        val adminUrl = state.adminUrl
        // fullUrl is built only for logging, and the actual call passes gymId and androidId to
        // getSettings separately. No separator is added after adminUrl, so the logged URL reads as
        // a path only when adminUrl ends in a slash.
        val fullUrl = "$adminUrl$gymId/$androidId"
        
        // 명확한 로그
        android.util.Log.d("MainViewModel", "=== REFRESH SETTINGS START ===")
        android.util.Log.d("MainViewModel", "API URL: $fullUrl")
        android.util.Log.d("MainViewModel", "Android ID: $androidId")
        android.util.Log.d("MainViewModel", "BEFORE: screenId=${state.screenId}, serverUrl=${state.serverUrl}")
        // The device password is masked in every log line, both before and after.
        android.util.Log.d("MainViewModel", "BEFORE: devicePassword=***, refreshPeriod=${state.refreshPeriod}")
        android.util.Log.d("MainViewModel", "BEFORE: sensorId=${state.sensorId}, equipmentName=${state.equipmentName}")
        
        debug("CALL: $fullUrl")
        
        // Unlike fetchServerUrl, this path never touches isLoading or error. Every outcome is
        // reported only through debugLog and the log.
        viewModelScope.launch {
            try {
                val api = AdminApiService.create(adminUrl)
                val response = api.getSettings(gymId, androidId)
                
                android.util.Log.d("MainViewModel", "Response code: ${response.code()}")
                android.util.Log.d("MainViewModel", "Response successful: ${response.isSuccessful}")
                
                if (response.isSuccessful) {
                    val body = response.body()
                    android.util.Log.d("MainViewModel", "Response body: $body")
                    
                    if (body != null) {
                        val newScreenId = body.screenId ?: ""
                        val newServerUrl = body.screenServer ?: ""
                        val newDevicePassword = body.devicePassword ?: ""
                        // Fields the server leaves out get defaults: 1000 for the refresh period,
                        // 0 for the sensor ID and empty strings elsewhere.
                        val newRefreshPeriod = body.refreshPeriod ?: 1000
                        val newSensorId = body.sensorId ?: 0
                        val newEquipmentName = body.equipmentName ?: ""
                        
                        android.util.Log.d("MainViewModel", "NEW screenId=$newScreenId")
                        android.util.Log.d("MainViewModel", "NEW serverUrl=$newServerUrl")
                        android.util.Log.d("MainViewModel", "NEW devicePassword=***")
                        android.util.Log.d("MainViewModel", "NEW refreshPeriod=$newRefreshPeriod")
                        android.util.Log.d("MainViewModel", "NEW sensorId=$newSensorId, equipmentName=$newEquipmentName")
                        
                        // Both screen ID and server URL must be non-empty. Otherwise nothing is
                        // applied, not even fields that did arrive.
                        if (newScreenId.isNotEmpty() && newServerUrl.isNotEmpty()) {
                            // State update
                            _uiState.update { it.copy(
                                screenId = newScreenId,
                                serverUrl = newServerUrl,
                                devicePassword = newDevicePassword,
                                refreshPeriod = newRefreshPeriod,
                                sensorId = newSensorId,
                                equipmentName = newEquipmentName
                            )}
                            
                            // The state changes before the repository writes. If a setter throws,
                            // the catch reports it while the UI already holds the new values.
                            android.util.Log.d("MainViewModel", "UI State updated!")
                            
                            // Save to repo
                            settingsRepo.setScreenId(newScreenId)
                            settingsRepo.setScreenServer(newServerUrl)
                            settingsRepo.setDevicePassword(newDevicePassword)
                            settingsRepo.setSettingRefreshPeriod(newRefreshPeriod)
                            settingsRepo.setSettingSensorId(newSensorId)
                            settingsRepo.setEquipmentName(newEquipmentName)
                            android.util.Log.d("MainViewModel", "Saved to repository!")
                            
                            debug("OK: $newScreenId")
                        } else {
                            android.util.Log.e("MainViewModel", "ERROR: Empty values in response")
                            debug("ERR: empty values")
                        }
                    } else {
                        android.util.Log.e("MainViewModel", "ERROR: Response body is null")
                        debug("ERR: body null")
                    }
                } else {
                    android.util.Log.e("MainViewModel", "ERROR: HTTP ${response.code()}")
                    debug("ERR: HTTP ${response.code()}")
                }
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "EXCEPTION: ${e.message}", e)
                // Only the exception's class name reaches debugLog. The message and trace go to
                // the log.
                debug("ERR: ${e.javaClass.simpleName}")
            }
        }
    }
    
    /**
     * 설정값 저장 (검증 포함)
     */
    fun saveSettingsAndConnect() {
        // Validation uses one snapshot. A required PIN is checked only for a length of exactly
        // four, and then the mode picks the save path.
        val state = _uiState.value
        
        // PIN 검증
        if (state.needsPin && state.pinInput.length != 4) {
            _uiState.update { it.copy(error = "PIN must be 4 digits") }
            return
        }
        
        // Local mode needs no server fields. Server mode requires both server URL and screen ID
        // before it hands off.
        if (state.isLocalMode) {
            // 로컬 모드: PIN만 확인 후 저장
            saveLocalModeSettings()
        } else {
            // 서버 모드: 서버 설정값 검증 및 저장
            if (state.serverUrl.isEmpty() || state.screenId.isEmpty()) {
                _uiState.update { it.copy(error = "Server URL and Screen ID required") }
                return
            }
            // 서버 모드에서만 검증 및 저장
            saveServerModeSettings()
        }
    }
    
    /**
     * 로컬 모드 설정값 저장
     */
    private fun saveLocalModeSettings() {
        // The snapshot is taken before launch, so the values saved and the values copied back into
        // the state are the same, even if the state changes meanwhile.
        val state = _uiState.value
        
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            
            try {
                // PIN 저장
                if (state.needsPin) {
                    settingsRepo.setPin(state.pinInput)
                }
                
                // 로컬 모드 설정 저장
                settingsRepo.setIsLocalMode(true)
                settingsRepo.setLocalBluetoothDevice(state.localBluetoothDevice)
                settingsRepo.setLocalUserName(state.localUserName)
                settingsRepo.setLocalUserHeight(state.localUserHeight)
                settingsRepo.setLocalUserWeight(state.localUserWeight)
                settingsRepo.setLocalUserAge(state.localUserAge)
                settingsRepo.setLocalUserGender(state.localUserGender)
                
                Log.d("MainViewModel", "Local mode settings saved: BLE=${state.localBluetoothDevice}, User=${state.localUserName}")
                
                // Marks the device configured, clears the PIN prompt, closes the settings dialog
                // and moves to the home screen. Name, age and Bluetooth device are copied back
                // from the saved snapshot, while height, weight and gender are saved but not
                // copied back here.
                _uiState.update { 
                    it.copy(
                        isLoading = false,
                        isLocalMode = true,
                        isConfigured = true,
                        needsPin = false,
                        showSettingsDialog = false,
                        localUserName = state.localUserName,
                        localUserAge = state.localUserAge,
                        localBluetoothDevice = state.localBluetoothDevice,
                        screen = Screen.HOME
                    )
                }
                
            } catch (e: Exception) {
                Log.e("MainViewModel", "Save local settings error", e)
                // On failure the dialog stays open with the error and isConfigured keeps its old
                // value. Repository setters that already ran are not undone.
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }
    
}

/*
 * Fetches this device's settings from an admin server, applies them to the view model, then tries
 * to log in to the local server the response names. Each settings field that is present is written
 * both to settingsRepo and to _uiState, which keeps stored and displayed values in step. When a
 * local URL arrives, apiService is rebuilt against it first, so the serverUrl step must come
 * before auto-login. A successful login stores the token, marks the device configured and calls
 * refreshSessionState, and a successful response then records an update timestamp.
 */
package com.alvotro.tablet.viewmodel

import android.util.Log
import com.alvotro.tablet.data.api.AdminApiService
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.data.api.LoginRequest
import kotlinx.coroutines.flow.update
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Exceptions from the request or from applying settings are logged and swallowed rather than
 * rethrown, so a failure partway can leave earlier fields applied and later ones untouched.
 */
internal suspend fun MainViewModel.autoConfigureFromAdmin(adminUrl: String, gymId: String, androidId: String) {
    try {
        val adminApi = AdminApiService.create(adminUrl)
        val response = adminApi.getSettings(gymId, androidId)

        Log.d("MainViewModel", "RESPONSE: code=${response.code()}, success=${response.isSuccessful}")

        if (response.isSuccessful) {
            val settingsResponse = response.body()
            Log.d("MainViewModel", "RESPONSE BODY: ${settingsResponse}")
            // A missing body or missing localUrl becomes "", which both the serverUrl step and the
            // auto-login check treat as absent.
            val serverUrl = settingsResponse?.localUrl ?: ""
            val config = settingsResponse?.settings


            // PIN
            config?.pin?.let { pin ->
                if (pin.isNotEmpty()) {
                    Log.d("MainViewModel", "Setting PIN")
                    settingsRepo.setPin(pin)
                    // needsPin is cleared only when a non-empty PIN arrives; a null or empty pin
                    // leaves it as it was.
                    _uiState.update { it.copy(needsPin = false) }
                }
            }

            // gymId
            config?.gymId?.let { gymId ->
                if (gymId.isNotEmpty()) {
                    Log.d("MainViewModel", "Setting gymId: $gymId")
                    // This gymId is the lambda parameter, which shadows the function argument, so
                    // the stored value comes from the server settings, not from the request.
                    settingsRepo.setGymId(gymId)
                    _uiState.update { it.copy(gymId = gymId) }
                }
            }

            // screenId
            config?.screenId?.let { screenId ->
                if (screenId.isNotEmpty()) {
                    Log.d("MainViewModel", "Setting screenId: $screenId")
                    settingsRepo.setScreenId(screenId)
                    _uiState.update { it.copy(screenId = screenId) }
                }
            }

            // devicePassword
            config?.devicePassword?.let { pw ->
                if (pw.isNotEmpty()) {
                    Log.d("MainViewModel", "Setting devicePassword")
                    settingsRepo.setDevicePassword(pw)
                    _uiState.update { it.copy(devicePassword = pw) }
                }
            }

            // refreshPeriod
            config?.refreshPeriod?.let { refreshPeriod ->
                if (refreshPeriod.isNotEmpty()) {
                    Log.d("MainViewModel", "Setting refreshPeriod: $refreshPeriod")
                    settingsRepo.setRefreshPeriod(refreshPeriod)
                    _uiState.update { it.copy(refreshPeriod = refreshPeriod) }
                }
            }

            // Bluetooth device
            config?.bluetoothDevice?.let { btDevice ->
                Log.d("MainViewModel", "Setting bluetoothDevice: $btDevice")
                // Unlike most fields, an empty bluetoothDevice string is still stored. The sensor is
                // then cleared to null while localBluetoothDevice keeps the empty string.
                settingsRepo.setLocalBluetoothDevice(btDevice)
                _uiState.update { it.copy(
                    localBluetoothDevice = btDevice,
                    sensorId = btDevice.ifEmpty { null }
                ) }
            }

            // isLocalMode
            config?.isLocalMode?.let { isLocalMode ->
                Log.d("MainViewModel", "Setting isLocalMode: $isLocalMode")
                // isLocalMode has no emptiness check, so a false value from the server is applied
                // just like true.
                settingsRepo.setIsLocalMode(isLocalMode)
                _uiState.update { it.copy(isLocalMode = isLocalMode) }
            }

            // adminUrl
            config?.adminUrl?.let { au ->
                if (au.isNotEmpty()) {
                    Log.d("MainViewModel", "Setting adminUrl: $au")
                    settingsRepo.setAdminUrl(au)
                    _uiState.update { it.copy(adminUrl = au) }
                }
            }

            // serverUrl
            if (serverUrl.isNotEmpty()) {
                Log.d("MainViewModel", "Setting serverUrl: $serverUrl")
                settingsRepo.setServerUrl(serverUrl)
                _uiState.update { it.copy(serverUrl = serverUrl) }
                // Replacing apiService here makes the auto-login below target the new local URL;
                // when serverUrl is empty apiService keeps its previous value, but auto-login is
                // then skipped anyway.
                apiService = ApiService.create(serverUrl)
            }

            // screenName
            settingsResponse?.screenName?.let { screenName ->
                if (screenName.isNotEmpty()) {
                    Log.d("MainViewModel", "Setting equipmentName: $screenName")
                    // equipmentName may be overwritten again by the login response if auto-login
                    // succeeds.
                    settingsRepo.setEquipmentName(screenName)
                    _uiState.update { it.copy(equipmentName = screenName) }
                }
            }

            // AUTO-LOGIN
            val savedScreenId = config?.screenId ?: ""
            val savedDevicePassword = config?.devicePassword ?: ""
            // Login reads screenId and devicePassword straight from config, not from settingsRepo;
            // for example screenId "A1" with a null devicePassword sends LoginRequest("A1", ""),
            // while a missing screenId skips login entirely.
            if (serverUrl.isNotEmpty() && savedScreenId.isNotEmpty()) {
                Log.d("MainViewModel", "AUTO-LOGIN: screenId=$savedScreenId")
                try {
                    val loginRequest = LoginRequest(savedScreenId, savedDevicePassword)
                    // If apiService is null the call is skipped, loginResponse is null, and the
                    // else branch logs a null code.
                    val loginResponse = apiService?.login(loginRequest)

                    if (loginResponse?.isSuccessful == true) {
                        // A successful response without a body throws here; the inner catch logs
                        // it and the timestamp is still recorded.
                        val loginBody = loginResponse.body()!!
                        token = loginBody.token
                        settingsRepo.setToken(loginBody.token)
                        settingsRepo.setEquipmentName(loginBody.equipmentName)
                        _uiState.update { it.copy(
                            isConfigured = true,
                            equipmentName = loginBody.equipmentName,
                            serverConnected = true
                        ) }
                        Log.d("MainViewModel", "AUTO-LOGIN OK: equipment=${loginBody.equipmentName}")
                        // Runs only after the token is held in memory and saved, so the session
                        // refresh can use it.
                        refreshSessionState()
                    } else {
                        Log.e("MainViewModel", "AUTO-LOGIN FAILED: ${loginResponse?.code()}")
                    }
                } catch (e: Exception) {
                    Log.e("MainViewModel", "AUTO-LOGIN ERROR", e)
                }
            }

            // Update timestamp
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            // Uses the device's default locale and time zone, and is recorded whether auto-login
            // succeeded, failed or was skipped.
            settingsRepo.setLastSettingsUpdate(timestamp)
            _uiState.update { it.copy(lastSettingsUpdate = timestamp) }

            Log.d("MainViewModel", "=== AUTO-CONFIGURE END === at $timestamp")
        } else {
            // A non-successful response applies nothing and records no timestamp.
            Log.e("MainViewModel", "AUTO-CONFIGURE FAILED: ${response.code()}")
        }
    } catch (e: Exception) {
        Log.e("MainViewModel", "AUTO-CONFIGURE ERROR", e)
    }
}

/*
 * Pulls this device's settings from the admin server for the given gym and Android id and merges
 * them into the view model. Each returned field is compared with the UiState snapshot passed in,
 * and each real change is written to settingsRepo and _uiState. A new server URL also rebuilds
 * apiService. Any change records a timestamp, and changes that affect login lead to a re-login
 * whose token and equipment name are stored. Errors are logged and shown through debug rather than
 * thrown.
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
 * Загружает настройки с admin-сервера, применяет изменения и при необходимости
 * выполняет повторный логин.
 */
internal suspend fun MainViewModel.refreshServerUrlFromAdmin(state: UiState, gymId: String, androidId: String) {
        try {
            // The client is built from the snapshot's adminUrl, so a new adminUrl received in this
            // response only takes effect on the next refresh.
            val adminApiService = AdminApiService.create(state.adminUrl)
            val response = adminApiService.getSettings(gymId, androidId)
            Log.d("MainViewModel", "RESPONSE: code=${response.code()}, success=${response.isSuccessful}")
            if (response.isSuccessful) {
                val data = response.body()
                Log.d("MainViewModel", "RESPONSE BODY: localUrl=${data?.localUrl}")
                Log.d("MainViewModel", "RESPONSE BODY: screenName=${data?.screenName}")
                Log.d("MainViewModel", "RESPONSE BODY: settings=${data?.settings}")
                // A missing body or localUrl becomes an empty string, which the serverUrl step
                // below treats as "no change".
                val newServerUrl = data?.localUrl ?: ""
                val settings = data?.settings
                // All comparisons use the snapshot passed in, not the live _uiState, so a value
                // changed elsewhere since the snapshot counts as a difference.
                val currentUrl = state.serverUrl

                // hasChanges is set only for screenId, devicePassword and serverUrl and controls
                // the re-login. The changes list records every applied field and controls the
                // timestamp, so a change to refreshPeriod alone is stamped but does not trigger a
                // login.
                var hasChanges = false
                val changes = mutableListOf<String>()

                // Сохраняем настройки из API
                settings?.let { s ->
                    s.screenId?.let { newScreenId ->
                        if (newScreenId.isNotEmpty() && newScreenId != state.screenId) {
                            changes.add("screenId: ${state.screenId} -> $newScreenId")
                            settingsRepo.setScreenId(newScreenId)
                            _uiState.update { it.copy(screenId = newScreenId) }
                            hasChanges = true
                        }
                    }

                    s.devicePassword?.let { newPassword ->
                        if (newPassword.isNotEmpty() && newPassword != state.devicePassword) {
                            // The password itself is never written to the change log.
                            changes.add("devicePassword: ***-> ***")
                            settingsRepo.setDevicePassword(newPassword)
                            _uiState.update { it.copy(devicePassword = newPassword) }
                            hasChanges = true
                        }
                    }

                    s.refreshPeriod?.let { newPeriod ->
                        if (newPeriod.isNotEmpty() && newPeriod != state.refreshPeriod) {
                            changes.add("refreshPeriod: ${state.refreshPeriod} -> $newPeriod")
                            settingsRepo.setRefreshPeriod(newPeriod)
                            _uiState.update { it.copy(refreshPeriod = newPeriod) }
                        }
                    }

                    s.adminUrl?.let { newAdminUrl ->
                        if (newAdminUrl.isNotEmpty() && newAdminUrl != state.adminUrl) {
                            changes.add("adminUrl: ${state.adminUrl} -> $newAdminUrl")
                            settingsRepo.setAdminUrl(newAdminUrl)
                            _uiState.update { it.copy(adminUrl = newAdminUrl) }
                        }
                    }

                    // Unlike the other fields there is no non-empty check, so an empty
                    // bluetoothDevice is applied. For example, "" replaces "ABC" and sets sensorId
                    // to null.
                    s.bluetoothDevice?.let { newBluetoothDevice ->
                        if (newBluetoothDevice != state.localBluetoothDevice) {
                            changes.add("bluetoothDevice: ${state.localBluetoothDevice} -> $newBluetoothDevice")
                            settingsRepo.setLocalBluetoothDevice(newBluetoothDevice)
                            _uiState.update {
                                it.copy(
                                    localBluetoothDevice = newBluetoothDevice,
                                    sensorId = newBluetoothDevice.ifEmpty { null }
                                )
                            }
                        }
                    }
                }

                // screenName -> equipmentName
                data?.screenName?.let { newEquipmentName ->
                    if (newEquipmentName.isNotEmpty() && newEquipmentName != state.equipmentName) {
                        // The equipment name may be overwritten again by the re-login response
                        // below.
                        changes.add("equipmentName: ${state.equipmentName} -> $newEquipmentName")
                        settingsRepo.setEquipmentName(newEquipmentName)
                        _uiState.update { it.copy(equipmentName = newEquipmentName) }
                    }
                }

                // localUrl
                if (newServerUrl.isNotEmpty() && newServerUrl != currentUrl) {
                    changes.add("serverUrl: $currentUrl -> $newServerUrl")
                    // apiService is recreated after the URL is saved so that the re-login below
                    // goes to the new server.
                    _uiState.update { it.copy(serverUrl = newServerUrl) }
                    settingsRepo.setServerUrl(newServerUrl)
                    apiService = ApiService.create(newServerUrl)
                    hasChanges = true
                }

                // With no changes, lastSettingsUpdate keeps its old value.
                if (changes.isEmpty()) {
                    Log.d("MainViewModel", "NO CHANGES NEEDED")
                    debug("NO CHANGES")
                } else {
                    Log.d("MainViewModel", "CHANGES APPLIED:")
                    changes.forEach { Log.d("MainViewModel", "  - $it") }
                    val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                    settingsRepo.setLastSettingsUpdate(timestamp)
                    _uiState.update { it.copy(lastSettingsUpdate = timestamp) }
                    debug("APPLIED: ${changes.size} changes at $timestamp")
                }

                // Переавторизация после обновления настроек
                val finalScreenId = settings?.screenId?.ifEmpty { null } ?: state.screenId
                // A null or empty field in settings falls back to the value read at the start of
                // the refresh, as the update steps above skip empty values.
                val finalPassword = settings?.devicePassword?.ifEmpty { null } ?: state.devicePassword

                // Without any screenId, whether from the response or the snapshot, no login is
                // attempted even if settings changed.
                if (hasChanges && finalScreenId.isNotEmpty()) {
                    Log.d("MainViewModel", "RE-LOGIN: screenId=$finalScreenId")
                    try {
                        val loginRequest = LoginRequest(screenId = finalScreenId, password = finalPassword)
                        // If apiService is null, loginResponse is null and the else branch runs,
                        // logging code=null.
                        val loginResponse = apiService?.login(loginRequest)
                        if (loginResponse?.isSuccessful == true) {
                            // A successful response with an empty body throws here, and the inner
                            // catch reports it as a failed re-login.
                            val loginBody = loginResponse.body()!!
                            token = loginBody.token
                            settingsRepo.setToken(loginBody.token)
                            // The server's equipment name from login replaces any name taken from
                            // screenName above.
                            settingsRepo.setEquipmentName(loginBody.equipmentName)
                            _uiState.update { it.copy(equipmentName = loginBody.equipmentName) }
                            Log.d("MainViewModel", "RE-LOGIN OK: token=***, equipment=${loginBody.equipmentName}")
                            debug("RELOGIN OK")
                        } else {
                            Log.e("MainViewModel", "RE-LOGIN FAILED: code=${loginResponse?.code()}")
                            debug("RELOGIN FAIL: ${loginResponse?.code()}")
                        }
                    } catch (e: Exception) {
                        Log.e("MainViewModel", "RE-LOGIN ERROR", e)
                        debug("RELOGIN FAIL: ${e.message}")
                    }
                }

                // Reads the live state so the log shows the outcome of all updates above.
                val finalState = _uiState.value
                Log.d("MainViewModel", "AFTER: screenId=${finalState.screenId}, serverUrl=${finalState.serverUrl}")
                Log.d("MainViewModel", "AFTER: sensorId=${finalState.sensorId}, equipmentName=${finalState.equipmentName}")
                Log.d("MainViewModel", "=== REFRESH SETTINGS END ===")
            } else {
                // The error body is read only for logging and does not change any state.
                val errorBody = response.errorBody()?.string()
                Log.e("MainViewModel", "HTTP ERROR: code=${response.code()}, body=$errorBody")
                debug("HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            // Covers building the admin client and the settings request, so a failed refresh
            // leaves earlier settings in place.
            Log.e("MainViewModel", "REFRESH ERROR", e)
            debug("ERR: ${e.message}")
        }
    }

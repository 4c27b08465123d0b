/*
 * Fetches device settings from the admin server for one gym and device, merges them into the view
 * model's UI state and saves them through the settings repository. Any incoming field that is null
 * or empty falls back to the matching value in backup. Usable fields are then written to the
 * repository, and a local timestamp is stored in both the repository and the state. A non-2xx
 * response or any exception but a cancellation replaces the state with backup plus an error.
 */
package com.alvotro.tablet.viewmodel

import android.util.Log
import com.alvotro.tablet.data.api.AdminApiService
import com.alvotro.tablet.data.api.AdminSettingsResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import retrofit2.Response

/**
 * Suspends on getSettings, so it must run in a coroutine; backup should be the state taken before
 * the reset, since both failure paths restore it whole.
 */
internal suspend fun resetSettingsFromServerBody(
    viewModel: MainViewModel,
    adminUrl: String,
    gymId: String,
    androidId: String,
    backup: UiState
) {
    Log.e("MainViewModel", "Inside coroutine, calling API...")
    try {
        val api = AdminApiService.create(adminUrl)
        Log.e("MainViewModel", "AdminApi created, calling getSettings...")
        val response: Response<AdminSettingsResponse> = api.getSettings(gymId, androidId)
        Log.e("MainViewModel", "API response received: ${response.code()}")
        
        if (!response.isSuccessful) {
            Log.e("MainViewModel", "RESET FAILED: ${response.code()}, restoring backup")
            // Sets the state to backup rather than copying the current state, so changes made
            // since backup was taken are lost.
            viewModel._uiState.update { 
                backup.copy(isLoading = false, error = "Failed to fetch settings")
            }
            return
        }
        
        val body = response.body()
        // A 2xx response with no body leaves body and settings null, so every value below comes
        // from backup and nothing is written to the repository.
        val settings = body?.settings
        
        // Safe values with fallbacks - prevent NPE
        val safeScreenId = settings?.screenId?.takeIf { it.isNotEmpty() } ?: backup.screenId
        val safeDevicePassword = settings?.devicePassword?.takeIf { it.isNotEmpty() } ?: backup.devicePassword
        // Only null falls back here, so an empty string is kept; sensorId also falls back on
        // empty. For example, a bluetoothDevice of "" gives a localBluetoothDevice of "" and keeps
        // backup.sensorId.
        val safeBluetoothDevice = settings?.bluetoothDevice ?: backup.localBluetoothDevice
        val safeRefreshPeriod = settings?.refreshPeriod?.takeIf { it.isNotEmpty() } ?: backup.refreshPeriod
        val safeGymId = settings?.gymId?.takeIf { it.isNotEmpty() } ?: backup.gymId
        val safeServerUrl = body?.localUrl?.takeIf { it.isNotEmpty() } ?: backup.serverUrl
        val safeIsLocalMode = settings?.isLocalMode ?: backup.isLocalMode
        
        // Make sure values are NOT empty/null before applying
        val equipmentNameFromApi = body?.screenName?.takeIf { it.isNotEmpty() } ?: backup.equipmentName
        // The sensor id is taken from the settings' bluetoothDevice
        val sensorIdFromApi = settings?.bluetoothDevice?.takeIf { it.isNotEmpty() } ?: backup.sensorId

        // Apply all values at once
        viewModel._uiState.update { state ->
            state.copy(
                isLoading = false,
                screenId = safeScreenId,
                devicePassword = safeDevicePassword,
                localBluetoothDevice = safeBluetoothDevice,
                refreshPeriod = safeRefreshPeriod,
                gymId = safeGymId,
                serverUrl = safeServerUrl,
                isLocalMode = safeIsLocalMode,
                equipmentName = equipmentNameFromApi,
                sensorId = sensorIdFromApi
            )
        }

        // Save to repository
        settings?.screenId?.takeIf { it.isNotEmpty() }?.let { viewModel.settingsRepo.setScreenId(it) }
        // Repository writes use the raw server values, so a missing field keeps its stored value;
        // pin is saved but never put into the UI state.
        settings?.devicePassword?.takeIf { it.isNotEmpty() }?.let { viewModel.settingsRepo.setDevicePassword(it) }
        settings?.bluetoothDevice?.let { viewModel.settingsRepo.setLocalBluetoothDevice(it) }
        settings?.refreshPeriod?.takeIf { it.isNotEmpty() }?.let { viewModel.settingsRepo.setRefreshPeriod(it) }
        settings?.gymId?.takeIf { it.isNotEmpty() }?.let { viewModel.settingsRepo.setGymId(it) }
        settings?.isLocalMode?.let { viewModel.settingsRepo.setIsLocalMode(it) }
        settings?.pin?.takeIf { it.isNotEmpty() }?.let { viewModel.settingsRepo.setPin(it) }
        body?.localUrl?.takeIf { it.isNotEmpty() }?.let { viewModel.settingsRepo.setServerUrl(it) }
        body?.screenName?.takeIf { it.isNotEmpty() }?.let { viewModel.settingsRepo.setEquipmentName(it) }
        
        // The pattern gives local wall-clock time to the second, in the default locale.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        viewModel.settingsRepo.setLastSettingsUpdate(now)
        
        // Update timestamp
        viewModel._uiState.update { state ->
            state.copy(lastSettingsUpdate = now)
        }

        Log.d("MainViewModel", "=== RESET SETTINGS END === at $now")
    } catch (e: Exception) {
        // A cancelled caller is passed on, not reported as a failed reset.
        if (e is CancellationException) throw e
        Log.e("MainViewModel", "RESET ERROR", e)
        // If the failure comes after some repository writes, those writes stay, while the state
        // reverts to backup.
        viewModel._uiState.update { backup.copy(isLoading = false, error = "Error: ${e.message}") }
    }
}

/*
 * Holds the tablet's screen state and runs two flows: server session refresh and BLE strap
 * connection. refreshSessionState fetches the session with a bearer token and merges it into
 * _uiState, and startPolling repeats it every five seconds until stopPolling or the ViewModel's
 * scope ends. startConnecting scans for the sensorId that the refresh stored, with a 15-second
 * timeout. selectStrap connects to a discovered device and stores its name as the new sensorId.
 * Refresh does nothing while token or apiService is null.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.ble.BleManager
import com.alvotro.tablet.data.api.ApiService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val bleManager = BleManager(application)

    private val _uiState = MutableStateFlow(UiState())

    private var apiService: ApiService? = null
    private var token: String? = null
    /**
     * Kept so startPolling can cancel any earlier loop, which leaves at most one polling loop
     * running.
     */
    private var sessionPollingJob: Job? = null

    fun refreshSessionState() {
        // In local mode the network is skipped entirely, so polling keeps ticking but each tick
        // returns here.
        if (_uiState.value.isLocalMode) return
        viewModelScope.launch {
            try {
                android.util.Log.d("MainViewModel", "refreshSessionState: starting, hasToken=${token != null}")
                // A missing token or service ends the refresh without touching state, so isOnline
                // keeps its previous value.
                val authHeader = token?.let { "Bearer $it" } ?: return@launch
                val response = apiService?.getSession(authHeader) ?: return@launch
                android.util.Log.d("MainViewModel", "refreshSessionState: response code=${response.code()}, isSuccessful=${response.isSuccessful}")
                if (response.isSuccessful) {
                    val sessionState = response.body() ?: return@launch
                    val classInfo = sessionState.classInfo
                    val nextClass = sessionState.nextClass
                    val equipment = sessionState.equipment
                    val sensor = sessionState.sensor

                    android.util.Log.d("MainViewModel", "Session response: classInfo=$classInfo, nextClass=$nextClass, equipment=$equipment, sensor=$sensor")
                    android.util.Log.d("MainViewModel", "classInfo details: className=${sessionState.classInfo?.className}, instructor=${sessionState.classInfo?.instructor}")
                    android.util.Log.d("MainViewModel", "reservedUser: ${sessionState.reservedUser?.name}")

                    // Class fields fall back from the current class to the next one. For example,
                    // with classInfo null and nextClass named "Spin", className becomes "Spin" and
                    // isClassTime is false. equipmentName keeps its old value when the server
                    // omits it, but sensorId is overwritten even with null. Both multipliers
                    // default to 0.5 when absent.
                    _uiState.update { state ->
                        state.copy(
                            equipmentName = sessionState.equipment?.name ?: state.equipmentName,
                            className = sessionState.classInfo?.className ?: sessionState.nextClass?.className,
                            instructorName = sessionState.classInfo?.instructor ?: sessionState.nextClass?.instructor,
                            classStartTime = sessionState.classInfo?.startTime ?: sessionState.nextClass?.startTime,
                            sensorId = sessionState.sensor,
                            isClassTime = sessionState.classInfo != null,
                            isOnline = true,
                            reservedUserName = sessionState.reservedUser?.name,
                            calorieMultiplierMale = sessionState.calorieMultiplierMale?.toFloat() ?: 0.5f,
                            calorieMultiplierFemale = sessionState.calorieMultiplierFemale?.toFloat() ?: 0.5f
                        )
                    }
                    android.util.Log.d("MainViewModel", "uiState after update: className=${_uiState.value.className}, isClassTime=${_uiState.value.isClassTime}, reservedUser=${_uiState.value.reservedUserName}")
                } else {
                    // A non-success HTTP reply only logs and leaves isOnline unchanged. Only a
                    // thrown exception marks the tablet offline.
                    val code = response.code()
                    val error = response.errorBody()?.string()
                    android.util.Log.e("MainViewModel", "refreshSessionState: failed with code=$code, error=$error")
                }
            } catch (e: Exception) {
                android.util.Log.e("MainViewModel", "Refresh session error", e)
                // The next successful refresh sets isOnline back to true.
                _uiState.update { state ->
                    state.copy(
                        isOnline = false
                    )
                }
            }
        }
    }

    fun startPolling() {
        sessionPollingJob?.cancel()
        sessionPollingJob = viewModelScope.launch {
            while (isActive) {
                // refreshSessionState launches its own coroutine and returns at once, so the 5000
                // ms delay starts from launch, not from the reply.
                refreshSessionState()
                delay(5000)
            }
        }
    }

    fun stopPolling() {
        sessionPollingJob?.cancel()
    }

    fun startConnecting() {
        _uiState.update { it.copy(
            screen = Screen.CONNECTING,
            connectingState = ConnectingState.SEARCHING
        ) }
        // This is the sensorId from the last session refresh, and it may be null.
        val sensorId = _uiState.value.sensorId
        bleManager.startScan(sensorId)

        // Give up the scan if nothing was found within 15 seconds
        viewModelScope.launch {
            delay(15000)
            // The timeout fires only if the state is still SEARCHING. Once selectStrap moves it to
            // CONNECTING, the timeout does nothing.
            if (_uiState.value.connectingState == ConnectingState.SEARCHING) {
                bleManager.stopScan()
                _uiState.update { it.copy(connectingState = ConnectingState.FAILED) }
            }
        }
    }

    fun cancelConnecting() {
        bleManager.stopScan()
        bleManager.disconnect()
        _uiState.update { it.copy(
            screen = Screen.HOME,
            connectingState = ConnectingState.SEARCHING
        ) }
    }

    fun retryConnecting() {
        // Unlike startConnecting, a retry starts no new 15-second timeout.
        _uiState.update { it.copy(connectingState = ConnectingState.SEARCHING) }
        bleManager.startScan(_uiState.value.sensorId)
    }

    /**
     * This only sets the screen and leaves connectingState as it is.
     */
    fun showPickStrap() {
            android.util.Log.e("MainViewModel", ">>> showPickStrap called <<<")
            // Stay on CONNECTING screen to show pick strap UI
            _uiState.update { it.copy(
            screen = Screen.CONNECTING
            ) }
        }

    fun selectStrap(deviceName: String) {
        // Matches the exact name, and the first match wins among duplicates. An unknown name
        // changes nothing.
        val device = bleManager.discoveredDevices.value.firstOrNull { it.name == deviceName }
        if (device != null) {
            // State is set to CONNECTING before connecting, so a pending timeout sees CONNECTING
            // and does not mark the attempt FAILED.
            _uiState.update { it.copy(
                connectingState = ConnectingState.CONNECTING,
                sensorId = deviceName
            ) }
            bleManager.connectToDevice(device)
        }
    }
}

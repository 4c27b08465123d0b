/*
 * Runs the live heart-rate workout. While a session is open, a repeating job uploads buffered
 * heart-rate points every two seconds. reconnectSensor rescans the BLE sensor with a 15-second
 * timeout, and endWorkout closes the session either locally or through the API. Every path reads
 * and writes the shared _uiState flow: it supplies the session id, sensor id, mode and start time,
 * and it receives screen changes and the final summary. The submission loop and the final flush
 * share hrBuffer, and both cancel hrSubmitJob before ending or reconnecting.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.ble.BleManager
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.data.api.EndSessionRequest
import com.alvotro.tablet.data.api.HrDataPoint
import com.alvotro.tablet.data.api.HrSubmitRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(
    application: Application,
    val bleManager: BleManager,
    private val _uiState: MutableStateFlow<UiState>,
) : AndroidViewModel(application) {

    /**
     * Holds the running upload loop. startHrSubmission cancels any previous job first, so only one
     * loop exists at a time.
     */
    private var hrSubmitJob: Job? = null

    private fun startHrSubmission() {
        hrSubmitJob?.cancel()
        hrSubmitJob = viewModelScope.launch {
            while (isActive) {
                delay(2000) // submit buffered HR data every 2s
                submitHrData()
            }
        }
    }

    // ── HR data submission ───────────────────────────────────────────────────────

    private var apiService: ApiService? = null
    private var token: String? = null
    /**
     * Points wait here in arrival order until the next upload succeeds or fails.
     */
    private val hrBuffer = mutableListOf<HrDataPoint>()

    private suspend fun submitHrData() {
        if (hrBuffer.isEmpty()) return
        // Without a session id the buffer is left untouched, so points keep accumulating until a
        // session exists.
        val sessionId = _uiState.value.sessionId ?: return
        val points = hrBuffer.toList()
        // The buffer is snapshotted and cleared before the suspending call, so points added during
        // the upload go into the next batch instead of being sent twice.
        hrBuffer.clear()
        try {
            val token = this.token ?: return
            val auth = "Bearer $token"
            apiService?.submitHr(auth, HrSubmitRequest(sessionId = sessionId, data = points))
        } catch (e: Exception) {
            // Only a thrown exception restores the batch, and it goes back at the front so older
            // readings stay first. For example, a failed batch of 3 with 5 newer points buffered
            // yields those 3 followed by the 5.
            Log.e("MainViewModel", "Submit HR error", e)
            // Re-add failed points back to buffer
            hrBuffer.addAll(0, points)
        }
    }

    /**
     * Stops uploads and drops the BLE link but keeps sessionId, so the same session can resume
     * once the sensor reconnects.
     */
    fun reconnectSensor() {
        Log.d("MainViewModel", "reconnectSensor: going to connecting screen, keeping session active")
        hrSubmitJob?.cancel()
        bleManager.disconnect()
        _uiState.update {
            it.copy(
                currentScreen = Screen.CONNECTING,
                connectingState = ConnectingState.SEARCHING,
                connectingAttempts = 0,
            )
        }
        bleManager.startScan(_uiState.value.sensorId)
        // Watchdog: if the state still reads SEARCHING after 15 s, scanning stops and the attempt
        // is marked FAILED. Any other state is left alone.
        viewModelScope.launch {
            delay(15_000)
            if (_uiState.value.connectingState == ConnectingState.SEARCHING) {
                bleManager.stopScan()
                _uiState.update { it.copy(connectingState = ConnectingState.FAILED) }
            }
        }
    }

    // ── End workout ──────────────────────────────────────────────────────────────

    fun endWorkout() {
        hrSubmitJob?.cancel()
        // Local mode never contacts the server. Server mode closes the session remotely and uses
        // the server's figures.
        if (_uiState.value.isLocalMode) {
            endLocalWorkout()
        } else {
            endServerWorkout()
        }
    }

    private fun endLocalWorkout() {
        Log.d("MainViewModel", "endLocalWorkout: ending local workout session")
        bleManager.disconnect()
        // Whole minutes, truncated. For example, 150 000 ms elapsed gives 150 s, which gives 2
        // min.
        val duration = ((System.currentTimeMillis() - _uiState.value.workoutStartTime) / 1000 / 60).toInt()

        // With no server data, avgHR and maxHR both take the latest reading and the history is
        // empty.
        _uiState.update {
            it.copy(
                currentScreen = Screen.SUMMARY,
                isLoading = false,
                workoutSummary = WorkoutSummary(
                    duration = duration,
                    avgHR = it.heartRate,
                    maxHR = it.heartRate,
                    calories = it.calories,
                    avgEffort = it.effort,
                    hrHistory = emptyList(),
                ),
            )
        }
        Log.d("MainViewModel", "Local workout ended: duration=$duration min, calories=${_uiState.value.calories}")
    }

    private fun endServerWorkout() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            try {
                // Flush any remaining buffered HR data before closing the session
                submitHrData()
                val token = this@MainViewModel.token ?: return@launch
                val auth = "Bearer $token"
                val sessionId = _uiState.value.sessionId ?: return@launch
                val response = apiService?.endSession(auth, EndSessionRequest(sessionId = sessionId))
                // The sensor is released once the end request returns, whatever its status, but
                // not if the request throws.
                bleManager.disconnect()
                if (response != null && response.isSuccessful) {
                    val summary = response.body()!!

                    // History is fetched before the state update, so the summary screen appears
                    // with it in a single step.
                    val fetchedHistory = fetchSessionHistory(auth, sessionId)

                    _uiState.update {
                        it.copy(
                            currentScreen = Screen.SUMMARY,
                            isLoading = false,
                            workoutSummary = WorkoutSummary(
                                duration = summary.duration,
                                avgHR = summary.avgHR,
                                maxHR = summary.maxHR,
                                calories = summary.calories,
                                avgEffort = summary.avgEffort,
                                hrHistory = fetchedHistory,
                            )
                        )
                    }
                } else {
                    // Fallback
                    _uiState.update { it.copy(currentScreen = Screen.SUMMARY, isLoading = false) }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "End workout error", e)
                // Any failure still moves to the summary screen and leaves the existing
                // workoutSummary in place.
                _uiState.update { it.copy(currentScreen = Screen.SUMMARY, isLoading = false) }
            }
        }
    }

}

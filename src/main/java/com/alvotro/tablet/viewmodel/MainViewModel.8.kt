/*
 * Holds the tablet's screen state in one state flow, and every change goes through atomic copy
 * updates. startWorkout picks the local or server path from isLocalMode. The local path starts or
 * resumes a session, then runs a loop that logs the current heart rate, effort and calories.
 * useServerFallback first marks the connection as server fallback, then asks the server to connect
 * and records the result. The flow, the calorie counters and the loop job are shared state between
 * these calls.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.data.api.BleRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Only these update blocks write the state, so each change is a copy of the latest value.
     */
    private val _uiState = MutableStateFlow(UiState())
    
    /**
     * Both counters go back to zero only when a new local session is created, not when a session
     * resumes.
     */
    private var caloriesAccumulator: Double = 0.0
    private var lastCalorieCalcTime: Long = 0L
    /**
     * A new loop cancels the old one first, so at most one logging loop runs at a time.
     */
    private var hrSubmitJob: Job? = null
    
    // Server fallback mechanism
    private var apiService: ApiService? = null
    private var token: String? = null
    
    /**
     * The SERVER_FALLBACK state is set before the coroutine starts, so the UI shows it while the
     * request is pending.
     */
    fun useServerFallback() {
        // Switch to server-side BLE mode
        _uiState.update { state ->
            state.copy(
                connectingState = ConnectingState.SERVER_FALLBACK
            )
        }
        
        viewModelScope.launch {
            try {
                // With no token the coroutine ends here, and connectingState stays
                // SERVER_FALLBACK.
                val authHeader = token?.let { "Bearer $it" } ?: return@launch
                val response = apiService?.bleFallback(authHeader, BleRequest("connect"))
                
                // Both the HTTP status and the body's success flag must hold. A null apiService
                // gives a null response, which leads to FAILED.
                if (response?.isSuccessful == true && response.body()?.success == true) {
                    _uiState.update { state ->
                        state.copy(
                            connectingState = ConnectingState.CONNECTED,
                            serverFallback = true
                        )
                    }
                } else {
                    _uiState.update { state ->
                        state.copy(
                            connectingState = ConnectingState.FAILED
                        )
                    }
                }
            } catch (e: Exception) {
                // Any thrown error, such as a network failure, also ends in FAILED.
                Log.e("MainViewModel", "Server fallback error", e)
                _uiState.update { state ->
                    state.copy(
                        connectingState = ConnectingState.FAILED
                    )
                }
            }
        }
    }
    
    fun startWorkout() {
        Log.d("MainViewModel", "startWorkout() called, isLocalMode=${_uiState.value.isLocalMode}")
        
        if (_uiState.value.isLocalMode) {
            // Local mode: create a local session ID and start tracking
            startLocalWorkout()
        } else {
            // Server mode: create session on server
            startServerWorkout()
        }
    }
    
    private fun startLocalWorkout() {
        Log.d("MainViewModel", "startLocalWorkout: starting local workout session")
        
        // A non-null sessionId means a session is in progress: the app returns to the workout
        // screen, and the counters and loop are left as they are.
        if (_uiState.value.sessionId != null) {
            Log.d("MainViewModel", "startLocalWorkout: resuming existing session")
            _uiState.update { it.copy(currentScreen = Screen.WORKOUT, isLoading = false, error = null) }
            return
        }
        
        // Create a local session ID (negative to distinguish from server sessions)
        val localSessionId = -(System.currentTimeMillis() / 1000).toInt()
        
        // Reset workout counters
        lastCalorieCalcTime = 0L
        caloriesAccumulator = 0.0
        
        // The id is the current epoch time in seconds, negated. For example, 1,700,000,000,000 ms
        // gives -1,700,000,000. The local profile fields carry over unchanged.
        _uiState.update {
            it.copy(
                currentScreen = Screen.WORKOUT,
                isLoading = false,
                error = null,
                sessionId = localSessionId,
                calories = 0,
                lastMessageTime = System.currentTimeMillis(),
                localUserAge = it.localUserAge,
                localUserWeight = it.localUserWeight,
                localUserGender = it.localUserGender
            )
        }
        
        // Start local HR tracking for metrics calculation
        startLocalHrTracking()
    }
    
    private fun startLocalHrTracking() {
        // Periodically log the current local metrics while the workout runs
        hrSubmitJob?.cancel()
        hrSubmitJob = viewModelScope.launch {
            // The loop stops when the job is cancelled or the view model's scope is cleared.
            while (isActive) {
                delay(2000L)
                
                val currentHr = _uiState.value.heartRate
                val currentEffort = _uiState.value.effort
                val currentCalories = _uiState.value.calories
                
                Log.d("MainViewModel", "Local HR tracking: hr=$currentHr, effort=$currentEffort, calories=$currentCalories")
            }
        }
    }
}

/*
 * Starts or resumes a server workout session for the tablet and publishes the outcome through one
 * StateFlow of UiState. startServerWorkout runs in viewModelScope and first reuses any existing
 * sessionId. Otherwise it checks token and apiService, calls startSession, and then calls
 * getSession to seed the calorie total. It then writes the session and user profile into the state
 * and calls startHrSubmission. Token and apiService must be set before a new session can start.
 * The calorie fields are reset on every new start.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.data.api.ApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * All screen state lives here; every change goes through update with copy, which retries
     * atomically, so coroutines changing different fields don't lose each other's writes.
     */
    private val _uiState = MutableStateFlow(UiState())

    // Retrofit API service
    private var apiService: ApiService? = null

    /**
     * While this is null, startServerWorkout stops with a "Not authenticated" error and sends no
     * request.
     */
    private var token: String? = null

    /**
     * Kept as a Double so fractional increments aren't lost; seeded from the server's calorie
     * total when a session starts.
     */
    private var caloriesAccumulator = 0.0

    /**
     * Reset to 0 each time a new session starts successfully.
     */
    private var lastCalorieCalcTime = 0L

    /**
     * Start server workout (session creation)
     */
    private fun startServerWorkout() {
        viewModelScope.launch {
            Log.d("MainViewModel", "startServerWorkout: hasToken=${token != null}, apiService=${apiService != null}, existing sessionId=${_uiState.value.sessionId}")

            // Resume existing session
            if (_uiState.value.sessionId != null) {
                Log.d("MainViewModel", "startServerWorkout: resuming existing session ${_uiState.value.sessionId}")
                // Resuming skips the token and apiService checks, so an existing session reopens
                // even if those have since been cleared.
                _uiState.update { it.copy(
                    currentScreen = Screen.WORKOUT,
                    loading = false,
                    error = null,
                ) }
                startHrSubmission()
                return@launch
            }

            // Copied into a local val so the null check holds for the rest of the block, since
            // token is a mutable property.
            val authToken = token
            if (authToken == null) {
                Log.e("MainViewModel", "startServerWorkout: token is null, cannot start")
                _uiState.update { it.copy(loading = false, error = "Not authenticated. Please reconfigure in Settings.") }
                return@launch
            }

            if (apiService == null) {
                Log.e("MainViewModel", "startServerWorkout: apiService is null")
                _uiState.update { it.copy(loading = false, error = "Server not configured. Please check Settings.") }
                return@launch
            }

            // loading is raised only after both preconditions pass, and every exit below lowers it
            // again.
            _uiState.update { it.copy(loading = true, error = null) }

            try {
                val bearerToken = "Bearer $authToken"
                Log.d("MainViewModel", "startServerWorkout: calling startSession API")
                // apiService is a var, so the safe call stays even after the null check; a null
                // response is treated as a failure below.
                val response = apiService?.startSession(bearerToken)
                Log.d("MainViewModel", "startServerWorkout: response code=${response?.code()}, isSuccessful=${response?.isSuccessful}")

                if (response == null || !response.isSuccessful) {
                    val errorBody = response?.errorBody()?.string() ?: ""
                    Log.e("MainViewModel", "startServerWorkout: failed - code=${response?.code()}, body=$errorBody")
                    // The branches are tried in order and the first match wins, so a 404 body
                    // containing both "no reservation" and "equipment" gets the reservation
                    // message; body matching is case-sensitive.
                    val errorMsg = when {
                        response?.code() == 401 -> "Session expired. Please reconfigure in Settings."
                        response?.code() == 404 && errorBody.contains("no reservation") ->
                            "No reservation found for this spot. Please check with staff."
                        response?.code() == 404 && errorBody.contains("equipment") ->
                            "Equipment not found. Please reconfigure in Settings."
                        response?.code() == 400 && errorBody.contains("no active class") ->
                            "No active class right now. Please wait for class to start."
                        response?.code() == 409 ->
                            "A session is already active on this equipment."
                        response?.code() == 500 ->
                            "Server error. Please try again or contact staff."
                        else -> "Failed to start: ${response?.code() ?: "unknown error"}"
                    }
                    _uiState.update { it.copy(loading = false, error = errorMsg) }
                    return@launch
                }

                // A successful response is assumed to carry a body; if it is null, this throws and
                // the generic catch shows "Connection failed".
                val body = response.body()!!
                Log.d("MainViewModel", "startServerWorkout: success, sessionId=${body.sessionId}")

                // Calculate accumulated calories from active session
                var accumulatedCalories = 0
                // A failure here is only logged, and the workout still starts with 0 accumulated
                // calories.
                try {
                    val statusResponse = apiService?.getSession(bearerToken)
                    if (statusResponse?.isSuccessful == true) {
                        val activeSession = statusResponse.body()?.session
                        accumulatedCalories = activeSession?.calories ?: 0
                        Log.d("MainViewModel", "startServerWorkout: accumulated calories=$accumulatedCalories")
                    }
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Failed to get accumulated calories", e)
                }

                // Initialize calorie tracking
                lastCalorieCalcTime = 0
                // If the server reports 120 calories already recorded for the active session,
                // counting resumes at 120.0 instead of zero.
                caloriesAccumulator = accumulatedCalories.toDouble()

                // Missing profile fields fall back to age 30, weight 70 and gender "male";
                // firstName is preferred over name.
                _uiState.update {
                    it.copy(
                        loading = false,
                        error = null,
                        currentScreen = Screen.WORKOUT,
                        sessionId = body.sessionId,
                        userName = body.user?.firstName ?: body.user?.name,
                        userAge = body.user?.age ?: 30,
                        userWeight = body.user?.weight ?: 70f,
                        userGender = body.user?.gender ?: "male",
                        serverCaloriesAvg = accumulatedCalories,  // Start with accumulated calories
                        workoutStartTime = System.currentTimeMillis(),
                    )
                }

                // Start HR submission
                startHrSubmission()

            } catch (e: java.net.UnknownHostException) {
                // The specific catches come first because both exceptions are also Exceptions and
                // would otherwise fall into the generic branch.
                Log.e("MainViewModel", "Start workout error - network", e)
                _uiState.update { it.copy(loading = false, error = "Network error. Check your connection.") }
            } catch (e: java.net.SocketTimeoutException) {
                Log.e("MainViewModel", "Start workout error - timeout", e)
                _uiState.update { it.copy(loading = false, error = "Server timeout. Please try again.") }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Start workout error", e)
                _uiState.update { it.copy(loading = false, error = "Connection failed: ${e.message}") }
            }
        }
    }

}

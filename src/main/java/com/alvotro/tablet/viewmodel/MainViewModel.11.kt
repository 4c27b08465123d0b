/*
 * Keeps the tablet's screen state in one MutableStateFlow and changes it only through copy-based
 * updates. Heart-rate readings go to calculateEffort and calculateCaloriesIncrement, which read
 * age, weight, gender and multipliers from the current state. The calorie method also keeps a
 * timestamp and a running total between calls. Session history comes through a nullable ApiService
 * and becomes an HrHistoryPoint list, and every failure yields an empty list. Resetting settings
 * clears the gym fields and shows loading, then reloads from the server, restoring a snapshot if
 * that throws.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.data.api.SessionHistoryResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var apiService: ApiService? = null
    private val _uiState = MutableStateFlow(UiState())

    /**
     * If apiService is null, response is null and the else branch logs a null code. A successful
     * response with a missing body or data also returns an empty list.
     */
    private suspend fun fetchSessionHistory(sessionId: String, limit: Int): List<HrHistoryPoint> {
        return try {
            val response: Response<SessionHistoryResponse>? = apiService?.getSessionHistory(sessionId, limit)
            if (response != null && response.isSuccessful) {
                response.body()?.data?.map { point -> HrHistoryPoint(point.t, point.hr) } ?: emptyList()
            } else {
                Log.e(TAG, "Failed to fetch session history: ${response?.code()}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching session history", e)
            emptyList()
        }
    }

    fun finishSummary() {
        // Clears only the live session fields and returns to HOME. Gym and user fields carry over
        // unchanged.
        _uiState.update {
            it.copy(
                screen = Screen.HOME,
                connectingState = ConnectingState.SEARCHING,
                connectedDeviceName = null,
                heartRate = 0,
                effort = 0,
                calories = 0,
                sessionDurationMs = 0L,
                isSessionActive = false
            )
        }
        refreshSessionState()
    }

    /**
     * State shared across calls to calculateCaloriesIncrement: the time of its last call (0 before
     * the first) and the running total it returns.
     */
    private var lastCalorieCalcTime: Long = 0
    private var caloriesAccumulator: Double = 0.0

    private fun calculateEffort(hr: Int): Int {
        val state = _uiState.value
        // Age 30 gives 205.8 minus 20.55, which is 185.25 and truncates to 185. The floor of 150
        // takes over above about age 81.
        val maxHr = (205.8 - 0.685 * state.userAge).toInt().coerceAtLeast(150)
        // With a max of 185, a heart rate of 148 gives 80. Readings above the max are capped at
        // 100.
        return ((hr.toFloat() / maxHr) * 100).toInt().coerceIn(0, 100)
    }

    private fun calculateCaloriesIncrement(hr: Int): Int {
        val state = _uiState.value
        val age = state.userAge
        val weight = state.userWeight
        val gender = state.userGender
        
        val now = System.currentTimeMillis()
        // The first call has no previous time, so it assumes a 2-second interval.
        val deltaTime = if (lastCalorieCalcTime > 0) now - lastCalorieCalcTime else 2000L
        lastCalorieCalcTime = now
        
        val minutesDelta = deltaTime / 60000.0
        
        // Formula for calories per minute
        val caloriesPerMinute = if (gender.lowercase() == "male") {
            (-55.0969 + 0.6309 * hr + 0.1988 * weight + 0.2017 * age) / 4.184
        } else {
            (-20.4022 + 0.4472 * hr - 0.1263 * weight + 0.074 * age) / 4.184
        }
        
        // Example: male, hr 120, weight 80, age 30 gives about 42.57 / 4.184, or 10.17 kcal per
        // minute. Over 2 s with multiplier 1, that adds about 0.34.
        val multiplier = if (gender.lowercase() == "male") state.calorieMultiplierMale else state.calorieMultiplierFemale
        // Negative rates at low heart rates are clamped, so the total never decreases.
        val totalCaloriesInThisInterval = (caloriesPerMinute * minutesDelta * multiplier).coerceAtLeast(0.0)
        
        caloriesAccumulator += totalCaloriesInThisInterval
        // Returns the truncated running total, not this interval's increment.
        return caloriesAccumulator.toInt()
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun resetSettingsFromServer() {
        Log.e(TAG, ">>> REFRESH BUTTON CLICKED <<<")
        Log.e(TAG, "resetSettingsFromServer: resetting all settings from admin server")
        
        // Сохраняем копию текущего состояния до сброса
        val backup = _uiState.value.copy()
        
        // Устанавливаем isLoading = true ПЕРЕД началом сброса
        Log.e(TAG, "Setting isLoading=true")
        _uiState.update { currentState ->
            // Очищаем данные зала и ставим isLoading = true
            val resetStateWithLoading = currentState.copy(
                isLoading = true,
                gymId = "",
                gymName = "",
                gymAddress = "",
                gymPhone = "",
                gymEmail = "",
                logoUrl = ""
            )
            resetStateWithLoading
        }
        Log.e(TAG, "isLoading is now: ${_uiState.value.isLoading}")
        
        val baseUrl = "https://admin.tabletapp.example/server/"
        // Reads from the backup because the update above has already blanked gymId in state. An
        // empty id falls back to "1".
        val gymId = backup.gymId.ifEmpty { "1" } // Берем gymId из сохранённой копии или по умолчанию "1"
        val androidId = getAndroidId()
        Log.e(TAG, "=== RESET SETTINGS START ===")
        Log.e(TAG, "Calling API: $baseUrl$gymId/$androidId")
        // Runs asynchronously, so this function returns while isLoading is still true.
        viewModelScope.launch {
            try {
                loadSettings(baseUrl, gymId, androidId)
            } catch (e: Exception) {
                Log.e(TAG, "Reset settings failed", e)
                // Restores the whole pre-reset snapshot with loading off, dropping any state
                // changes made since the backup.
                _uiState.value = backup.copy(isLoading = false)
            }
        }
    }

    companion object {
        private const val TAG = "MainViewModel"
    }

}

/*
 * Immutable snapshot of what the tablet UI shows, from setup fields and connection status through
 * live workout readings, the workout summary and app-update progress, grouped by the section
 * comments inside the class. Every field has a default, so a fresh instance describes an
 * unconfigured device on the home screen that still needs a PIN, has no session and reports zero
 * heart rate, effort and calories.
 */
package com.alvotro.tablet.viewmodel

import com.alvotro.tablet.data.repository.Profile
import com.alvotro.tablet.update.UpdateInfo

/**
 * As a data class with only val fields, a change means building a new instance, for example with
 * copy(heartRate = 120), which keeps every other field; equality compares all fields. adminUrl
 * takes its default from MainViewModel.ADMIN_URL, and refreshPeriod is a plain string that
 * defaults to "day".
 */
data class UiState(
    val screen: Screen = Screen.HOME,
    val isLoading: Boolean = false,
    val error: String? = null,

    // Setup
    val pinInput: String = "",
    val gymId: String = "",
    val screenId: String = "",
    val adminUrl: String = MainViewModel.ADMIN_URL,
    val serverUrl: String = "",
    val refreshPeriod: String = "day",
    val devicePassword: String = "",

    // Status
    val isConfigured: Boolean = false,
    val needsPin: Boolean = true,
    val screenIdLocked: Boolean = false,
    val isLocalMode: Boolean = false,
    val localBluetoothDevice: String = "",
    val localUserName: String = "User",
    val localUserHeight: Int = 170,
    val localUserWeight: Int = 70,
    val localUserAge: Int = 30,
    val localUserGender: String = "male",
    val profiles: List<Profile> = emptyList(),
    val selectedProfileId: String? = null,
    val equipmentName: String = "",
    val className: String? = null,
    val instructor: String? = null,
    val classStartTime: String? = null,
    val userName: String? = null,
    val sensorId: String? = null,
    val isClassTime: Boolean = false,
    val serverConnected: Boolean = false,
    val reservedUserName: String? = null,

    // Device info
    val deviceIp: String = "",
    val androidId: String = "",
    val lastSettingsUpdate: String = "",
    val debugLog: String = "",

    // Connection
    val connectingState: ConnectingState = ConnectingState.SEARCHING,

    // Workout
    val sessionId: Int? = null,
    val heartRate: Int = 0,
    val effort: Int = 0,
    val calories: Int = 0,
    val workoutStartTime: Long = 0,
    val isServerFallback: Boolean = false,

    // User data
    val userAge: Int = 30,
    val userWeight: Float = 70f,
    val userGender: String = "male",
    val calorieMultiplierMale: Float = 0.5f,
    val calorieMultiplierFemale: Float = 0.5f,

    // Summary
    val summary: WorkoutSummary = WorkoutSummary(),

    // Update
    val updateAvailable: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val updateDownloadProgress: Int = 0,
    val isDownloadingUpdate: Boolean = false,
    val updateError: String? = null
)

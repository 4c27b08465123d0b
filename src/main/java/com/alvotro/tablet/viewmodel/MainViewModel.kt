/*
 * Keeps the tablet's UI state in one state flow and creates the BLE and update managers alongside
 * the settings and profile repositories. Construction runs the init steps, which load stored data,
 * start the BLE and update observers, and write the device's IP address and identifier into the
 * state. The identifier comes from a text file and falls back to the system Android ID. The IP
 * address comes from Wi-Fi and falls back to the network interfaces.
 */
package com.alvotro.tablet.viewmodel

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.alvotro.tablet.ble.BleManager
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.data.api.HrDataPoint
import com.alvotro.tablet.data.repository.ProfileRepository
import com.alvotro.tablet.data.repository.SettingsRepository
import com.alvotro.tablet.update.UpdateManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.io.File
import java.net.NetworkInterface

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsRepo = SettingsRepository(application)
    private val profileRepo = ProfileRepository(application)

    val bleManager = BleManager(application)
    val updateManager = UpdateManager(application)

    /**
     * The state can be changed only through this private flow, and each change uses update with
     * copy. That swaps in a whole new UiState atomically, so concurrent edits to other fields are
     * not lost.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private var apiService: ApiService? = null

    private var token: String? = null

    // Active session tracking
    private var sessionPollingJob: Job? = null

    // Calorie tracking
    private var caloriesAccumulator = 0.0
    private var lastCalorieCalcTime = 0L

    // Heart-rate submission
    private var hrSubmitJob: Job? = null
    private var hrBuffer = mutableListOf<HrDataPoint>()

    /**
     * Within this class, the IP address and device ID are computed only here, once per view model
     * instance. They keep their values even if the network changes afterwards.
     */
    init {
        loadSettings()
        loadProfiles()
        observeBle()
        observeUpdateState()
        updateDeviceIp()
        updateAndroidId()
    }

    private fun updateAndroidId() {
        val androidId = getAndroidId()
        _uiState.update { it.copy(deviceId = androidId) }
    }

    private fun updateDeviceIp() {
        val ip = getDeviceIpAddress()
        _uiState.update { it.copy(deviceIp = ip) }
    }

    private fun getDeviceIpAddress(): String {
        return try {
            val wifiManager = getApplication<Application>()
                .applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ipInt = wifiInfo.ipAddress
            // WifiManager reports the address as an int with the lowest byte first. For example,
            // 0x0101A8C0 gives 192.168.1.1. Zero means Wi-Fi has no address, so the network
            // interfaces are tried instead.
            if (ipInt != 0) {
                String.format(
                    "%d.%d.%d.%d",
                    ipInt and 0xff,
                    (ipInt shr 8) and 0xff,
                    (ipInt shr 16) and 0xff,
                    (ipInt shr 24) and 0xff
                )
            } else {
                // Fallback: try to get IP from network interfaces
                getIpFromNetworkInterface() ?: ""
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get IP address", e)
            ""
        }
    }

    /**
     * Returns the first non-loopback address whose text contains a dot, which means an IPv4
     * address, because IPv6 text uses colons. It returns null if there is no match or if
     * enumeration throws.
     */
    private fun getIpFromNetworkInterface(): String? {
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList()
                ?.flatMap { it.inetAddresses.toList() }
                ?.firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(".") == true }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A non-blank file value wins after trimming. A file that is missing, empty or unreadable
     * falls through to the system identifier.
     */
    private fun getAndroidId(): String {
        // 먼저 파일에서 읽기 시도
        try {
            val file = File("/sdcard/Download/bodyform_device.txt")
            if (file.exists()) {
                val id = file.readText().trim()
                if (id.isNotEmpty()) {
                    Log.d(TAG, "Device ID from file: $id")
                    return id
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read device ID from file", e)
        }

        // 파일 실패시 Settings.Secure fallback
        return try {
            // If the lookup returns null or throws, the result becomes "unknown", so this method
            // always returns a non-null string.
            val id = Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "unknown"
            Log.d(TAG, "Using Android ID: $id")
            id
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get Android ID", e)
            "unknown"
        }
    }

    companion object {
        private const val TAG = "MainViewModel"
    }

}

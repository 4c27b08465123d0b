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
import androidx.lifecycle.viewModelScope
import com.alvotro.tablet.ble.BleDevice
import com.alvotro.tablet.ble.BleManager
import com.alvotro.tablet.data.api.AdminApiService
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.data.api.BleRequest
import com.alvotro.tablet.data.api.EndSessionRequest
import com.alvotro.tablet.data.api.HrDataPoint
import com.alvotro.tablet.data.api.HrSubmitRequest
import com.alvotro.tablet.data.api.LoginRequest
import com.alvotro.tablet.data.api.SessionHistoryResponse
import com.alvotro.tablet.data.repository.Profile
import com.alvotro.tablet.data.repository.ProfileRepository
import com.alvotro.tablet.data.repository.SettingsRepository
import com.alvotro.tablet.update.UpdateManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.Response
import java.io.File
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val settingsRepo = SettingsRepository(application)
    private val profileRepo = ProfileRepository(application)

    val bleManager = BleManager(application)
    val updateManager = UpdateManager(application)

    /**
     * The state can be changed only through this flow, and each change uses update with
     * copy. That swaps in a whole new UiState atomically, so concurrent edits to other fields are
     * not lost.
     */
    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    internal var apiService: ApiService? = null

    internal var token: String? = null

    // Active session tracking
    private var sessionPollingJob: Job? = null

    // The 15-second timeout of the latest strap search
    private var connectTimeoutJob: Job? = null

    // Calorie tracking
    private var caloriesAccumulator = 0.0
    private var lastCalorieCalcTime = 0L

    // Heart-rate submission
    private var hrSubmitJob: Job? = null
    internal val hrBuffer = mutableListOf<HrDataPoint>()

    // Readings of the running local session, for its summary
    internal val localReadings = mutableListOf<Int>()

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
        scheduleSettingsRefresh()
    }

    internal fun updateAndroidId() {
        val androidId = getAndroidId()
        _uiState.update { it.copy(androidId = androidId) }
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
            val file = File(DEVICE_ID_FILE)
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

    /*
     * Holds the tablet's UI state and, when loadSettings runs, copies every stored setting into it
     * before choosing one of three startup paths. An unconfigured device hands off to
     * autoConfigureFromAdmin. Local mode sets the active user from the stored local profile and marks
     * a session active without any network setup. Otherwise the stored token and server URL are
     * loaded, an ApiService is built from the URL, and session state and the server URL are refreshed.
     * All of this runs in viewModelScope, so it is cancelled when the view model is cleared.
     */

    private fun loadSettings() {
        viewModelScope.launch {
            val isConfigured = settingsRepo.isConfigured()
            val hasPin = settingsRepo.hasPin()
            val isLocalMode = settingsRepo.getIsLocalMode()
            Log.d("MainViewModel", "loadSettings: isConfigured=$isConfigured, hasPin=$hasPin, isLocalMode=$isLocalMode")

            // Missing stored strings fall back to defaults: an unset gym id becomes "1" and an
            // unset local user name becomes "User". needsPin is true only when no PIN is
            // stored.
            _uiState.update {
                it.copy(
                    screen = Screen.HOME,
                    gymId = settingsRepo.getGymId() ?: GYM_ID,
                    screenId = settingsRepo.getScreenId() ?: "",
                    adminUrl = settingsRepo.getAdminUrl() ?: ADMIN_URL,
                    serverUrl = settingsRepo.getServerUrl() ?: "",
                    refreshPeriod = settingsRepo.getRefreshPeriod() ?: "day",
                    devicePassword = settingsRepo.getDevicePassword() ?: "",
                    equipmentName = settingsRepo.getEquipmentName() ?: "",
                    lastSettingsUpdate = settingsRepo.getLastSettingsUpdate() ?: "",
                    needsPin = !hasPin,
                    isConfigured = isConfigured,
                    isLocalMode = isLocalMode,
                    localBluetoothDevice = settingsRepo.getLocalBluetoothDevice() ?: "",
                    localUserName = settingsRepo.getLocalUserName() ?: "User",
                    localUserHeight = settingsRepo.getLocalUserHeight() ?: 170,
                    localUserWeight = settingsRepo.getLocalUserWeight() ?: 70,
                    localUserAge = settingsRepo.getLocalUserAge() ?: 30,
                    localUserGender = settingsRepo.getLocalUserGender() ?: "male",
                    screenIdLocked = settingsRepo.getScreenIdLocked() ?: false
                )
            }

            // The settings published above stay in place, but returning here skips both local-mode
            // setup and API setup.
            if (!isConfigured) {
                Log.d("MainViewModel", "loadSettings: not configured, auto-configuring from admin")
                autoConfigureFromAdmin()
                return@launch
            }

            if (isLocalMode) {
                Log.d("MainViewModel", "loadSettings: local mode, skipping API setup")
                // In local mode the stored local user becomes the active user directly
                _uiState.update {
                    it.copy(
                        userName = settingsRepo.getLocalUserName() ?: "User",
                        userAge = settingsRepo.getLocalUserAge() ?: 30,
                        sensorId = settingsRepo.getLocalBluetoothDevice()
                    )
                }
                // Read again now that the stored local user is in place, so the selected profile
                // wins over it.
                loadProfiles()
                return@launch
            }

            // The token is read before the URL check, so it is loaded even when no ApiService gets
            // built.
            token = settingsRepo.getToken()
            val serverUrl = settingsRepo.getServerUrl()
            Log.d("MainViewModel", "loadSettings: token=${if (token.isNullOrEmpty()) "<empty>" else "<set>"}, serverUrl=$serverUrl")

            // With a null or empty URL, neither refresh runs and apiService stays null.
            if (!serverUrl.isNullOrEmpty()) {
                apiService = ApiService.create(serverUrl)
                Log.d("MainViewModel", "loadSettings: calling refreshSessionState")
                // Both refreshes run only after apiService has been created from the stored URL
                // just above.
                refreshSessionState()
                refreshServerUrlFromAdmin()
            }
        }
    }

    /*
     * Holds the tablet screen's state in one MutableStateFlow of UiState and changes it through copy,
     * so each handler touches only its own fields. Most setters just store what was typed, while the
     * screen-ID lock is also saved through settingsRepo. Updates run in order: checkForUpdates, then
     * downloadAndInstallUpdate using the stored updateInfo, or dismissUpdate to clear it. All
     * background work runs on viewModelScope.
     */

    /**
     * Reads the companion constants and the device ID, logs the combined request path, and then
     * starts the work in a coroutine so the caller does not wait.
     */
    private fun autoConfigureFromAdmin() {
        val adminUrl = ADMIN_URL
        val gymId = GYM_ID
        val deviceId = getAndroidId()

        Log.d(TAG, "=== AUTO-CONFIGURE START ===")
        Log.d(TAG, "API URL: $adminUrl$gymId/$deviceId")

        viewModelScope.launch {
            autoConfigureFromAdmin(adminUrl, gymId, deviceId)
        }
    }

    /**
     * Each flow gets its own launch because collect suspends while its flow stays active, so a
     * second collect in the same coroutine would not be reached.
     */
    private fun observeBle() {
        viewModelScope.launch {
            bleManager.readings.collect(heartRateCollector(this@MainViewModel))
        }

        viewModelScope.launch {
            bleManager.state.collect(bleStateCollector(this@MainViewModel))
        }
    }

    private fun observeUpdateState() {
        viewModelScope.launch {
            updateManager.state.collect(updateStateCollector(this@MainViewModel))
        }
    }

    fun checkForUpdates() {
        val currentState = _uiState.value
        // Use configured admin URL and gym ID, or defaults
        val adminUrl = currentState.adminUrl.ifEmpty { ADMIN_URL }
        val gymId = currentState.gymId.ifEmpty { GYM_ID }

        Log.d(TAG, "Checking for updates: adminUrl=$adminUrl, gymId=$gymId")

        viewModelScope.launch {
            updateManager.checkForUpdates(adminUrl, gymId)
        }
    }

    fun downloadAndInstallUpdate() {
        // Returns without launching when no update info is held.
        val update = _uiState.value.updateInfo ?: return
        viewModelScope.launch {
            updateManager.downloadUpdate(update)
        }
    }

    fun dismissUpdate() {
        _uiState.update {
            it.copy(
                updateAvailable = false,
                updateInfo = null
            )
        }
        // The UI fields are cleared before the update manager is reset.
        updateManager.reset()
    }

    // UI Event Handlers
    fun updatePinInput(pin: String) {
        // A bad value is rejected whole, not trimmed: "12345" or "12a" keeps the old pinInput, and
        // "" passes and clears it.
        if (pin.length <= 4 && pin.all { it.isDigit() }) {
            _uiState.update { it.copy(pinInput = pin) }
        }
    }

    fun updateGymId(value: String) {
        // Stored as typed; checkForUpdates treats an empty value as GYM_ID.
        _uiState.update { it.copy(gymId = value) }
    }

    fun updateScreenId(value: String) {
        // Auto-lowercase
        _uiState.update { it.copy(screenId = value.lowercase()) }
    }

    fun updateScreenIdLocked(value: Boolean) {
        // The state changes at once so the UI updates right away, and the value is saved
        // afterwards in the background.
        _uiState.update { it.copy(screenIdLocked = value) }
        viewModelScope.launch {
            settingsRepo.setScreenIdLocked(value)
        }
    }

    fun applySpareDevice(targetScreenId: String?) {
        viewModelScope.launch {
            applySpareDeviceWork(targetScreenId, this@MainViewModel)
        }
    }

    /**
     * Stored as typed; checkForUpdates treats an empty value as ADMIN_URL.
     */
    fun updateAdminUrl(value: String) {
        _uiState.update { it.copy(adminUrl = value) }
    }

    fun updateServerUrl(value: String) {
        _uiState.update { it.copy(serverUrl = value) }
    }

    fun updateRefreshPeriod(value: String) {
        _uiState.update { it.copy(refreshPeriod = value) }
    }

    fun updateDevicePassword(value: String) {
        _uiState.update { it.copy(devicePassword = value) }
    }

    /*
     * Holds screen state in a shared MutableStateFlow and keeps it in step with the profiles stored in
     * ProfileRepository. Setters change one UI field each. Profile add, update and delete first change
     * the repository and then reread it through loadProfiles. Selecting a profile saves its id and
     * copies that profile's details into the displayed and local user fields.
     */

    /**
     * update runs the copy on the latest value and retries if another writer changed it first, so
     * setters for different fields never undo one another.
     */
    fun updateIsLocalMode(value: Boolean) { _uiState.update { it.copy(isLocalMode = value) } }
    fun updateLocalBluetoothDevice(value: String) { _uiState.update { it.copy(localBluetoothDevice = value) } }
    fun updateLocalUserName(value: String) { _uiState.update { it.copy(localUserName = value) } }
    fun updateLocalUserHeight(value: Int) { _uiState.update { it.copy(localUserHeight = value) } }
    fun updateLocalUserWeight(value: Int) { _uiState.update { it.copy(localUserWeight = value) } }
    fun updateLocalUserAge(value: Int) { _uiState.update { it.copy(localUserAge = value) } }
    fun updateLocalUserGender(value: String) { _uiState.update { it.copy(localUserGender = value) } }

    // ── Profiles ──────────────────────────────────────────────────────────

    private fun loadProfiles() {
        viewModelScope.launch {
            val profiles = profileRepo.getProfiles()
            val selId    = profileRepo.getSelectedProfileId()
            val selected = profiles.find { it.id == selId }
            // When the saved id matches a loaded profile, its details become the local user's,
            // as selectProfile copies them, and in local mode its name and age also become the
            // displayed user's. Otherwise the current values stay.
            _uiState.update { it.copy(
                profiles = profiles,
                selectedProfileId = selId,
                // In local mode, use the selected profile's name/age for display
                userName = if (it.isLocalMode && selected != null) selected.name else it.userName,
                userAge  = if (it.isLocalMode && selected != null) selected.age  else it.userAge,
                localUserName = selected?.name ?: it.localUserName,
                localUserAge = selected?.age ?: it.localUserAge,
                localUserHeight = selected?.height ?: it.localUserHeight,
                localUserWeight = selected?.weight ?: it.localUserWeight,
                localUserGender = selected?.gender ?: it.localUserGender
            ) }
        }
    }

    /**
     * loadProfiles starts its own coroutine, so the reread begins only after the repository call
     * has returned.
     */
    fun addProfile(profile: Profile) {
        viewModelScope.launch {
            profileRepo.addProfile(profile)
            loadProfiles()
        }
    }

    fun updateProfile(profile: Profile) {
        viewModelScope.launch {
            profileRepo.updateProfile(profile)
            loadProfiles()
        }
    }

    fun deleteProfile(profileId: String) {
        viewModelScope.launch {
            profileRepo.deleteProfile(profileId)
            loadProfiles()
        }
    }

    fun selectProfile(profileId: String) {
        viewModelScope.launch {
            profileRepo.setSelectedProfileId(profileId)
            val profiles = profileRepo.getProfiles()
            val sel = profiles.find { it.id == profileId }
            // If no profile has this id, the id is still recorded but every user field keeps its
            // previous value.
            _uiState.update { s ->
                s.copy(
                    selectedProfileId = profileId,
                    userName = sel?.name ?: s.userName,
                    userAge  = sel?.age  ?: s.userAge,
                    localUserName = sel?.name ?: s.localUserName,
                    localUserAge  = sel?.age  ?: s.localUserAge,
                    localUserHeight = sel?.height ?: s.localUserHeight,
                    localUserWeight = sel?.weight ?: s.localUserWeight,
                    localUserGender = sel?.gender ?: s.localUserGender
                )
            }
        }
    }

    /**
     * Only switches the screen. The profile list is not reloaded here.
     */
    fun goToProfiles() = _uiState.update { it.copy(screen = Screen.PROFILE) }

    /*
     * Keeps the tablet's screen state in one MutableStateFlow of UiState, and every change is a
     * copy-based update that keeps the fields it doesn't touch. Calls to the admin server run in
     * viewModelScope coroutines. One call fetches a bare server URL for the gym. The other pulls this
     * device's screen settings and applies them to the state and then to SettingsRepository, but only
     * when both screen ID and server URL come back. Saving first checks the PIN, then branches by
     * mode. Each path reads one state snapshot before launching, so edits made during a request don't
     * reach it.
     */
    
    
    /**
     * Returns at once when no gym ID is set. Otherwise it sets isLoading and clears the old error
     * before the request, and every outcome (success, HTTP failure or exception) sets isLoading
     * back to false.
     */
    fun fetchServerUrl() {
        val state = _uiState.value
        val gymId = state.gymId
        if (gymId.isEmpty()) return
        
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            
            try {
                // adminUrl comes from the same pre-launch snapshot as gymId, so the two always
                // match.
                val adminUrl = state.adminUrl
                val api = AdminApiService.create(adminUrl)
                val response = api.getServerUrl(gymId)
                
                if (response.isSuccessful) {
                    // The body is handled as plain text: it is trimmed, then one pair of double
                    // quotes is removed only if it is at both ends. So "abc" in quotes becomes
                    // abc, while a null body gives an empty serverUrl instead of an error.
                    val serverUrl = response.body()?.trim()?.removeSurrounding("\"") ?: ""
                    _uiState.update { it.copy(isLoading = false, serverUrl = serverUrl) }
                } else {
                    // A non-success response sets a fixed message and leaves serverUrl unchanged.
                    _uiState.update { it.copy(isLoading = false, error = "Failed to fetch server URL") }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Fetch server URL error", e)
                // The stack trace goes only to the log. The UI error is the exception's own
                // message.
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }
    
    /**
     * Stamps the message with local time as HH:mm:ss, for example "[14:05:09] OK: A1", logs it and
     * keeps only this latest line in debugLog.
     */
    internal fun debug(msg: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val fullMsg = "[$time] $msg"
        Log.e("MainViewModel", fullMsg)
        _uiState.update { it.copy(debugLog = fullMsg) }
    }
    
    /**
     * Skips with a debug line in local mode or before setup is done.
     */
    fun refreshServerUrlFromAdmin() {
        val state = _uiState.value
        
        // 로컬 모드이거나 미설정 상태면 스킵
        if (state.isLocalMode || !state.isConfigured) {
            debug("SKIP: local=${state.isLocalMode} cfg=${state.isConfigured}")
            return
        }
        
        // An empty gym ID falls back to "1" here, unlike fetchServerUrl, which returns early.
        val gymId = state.gymId.ifEmpty { GYM_ID }
        val androidId = getAndroidId()
        val adminUrl = state.adminUrl
        // fullUrl is built only for logging, and the actual call passes gymId and androidId to
        // getSettings separately. No separator is added after adminUrl, so the logged URL reads as
        // a path only when adminUrl ends in a slash.
        val fullUrl = "$adminUrl$gymId/$androidId"
        
        // 명확한 로그
        Log.d("MainViewModel", "=== REFRESH SETTINGS START ===")
        Log.d("MainViewModel", "API URL: $fullUrl")
        Log.d("MainViewModel", "Android ID: $androidId")
        Log.d("MainViewModel", "BEFORE: screenId=${state.screenId}, serverUrl=${state.serverUrl}")
        // The device password is masked in every log line, both before and after.
        Log.d("MainViewModel", "BEFORE: devicePassword=***, refreshPeriod=${state.refreshPeriod}")
        Log.d("MainViewModel", "BEFORE: sensorId=${state.sensorId}, equipmentName=${state.equipmentName}")
        
        debug("CALL: $fullUrl")
        
        // Unlike fetchServerUrl, this path never touches isLoading or error. Every outcome is
        // reported only through debugLog and the log.
        viewModelScope.launch {
            refreshServerUrlFromAdmin(state, gymId, androidId)
        }
    }
    
    /**
     * Runs refreshServerUrlFromAdmin once an hour or once a day, as the refresh period says, and
     * never for "never". A changed period starts the wait again.
     */
    private fun scheduleSettingsRefresh() {
        viewModelScope.launch {
            _uiState.map { it.refreshPeriod }.distinctUntilChanged().collectLatest { period ->
                val interval = when (period) {
                    "hour" -> 3_600_000L
                    "day" -> 86_400_000L
                    else -> return@collectLatest
                }
                while (isActive) {
                    delay(interval)
                    refreshServerUrlFromAdmin()
                }
            }
        }
    }

    /**
     * 설정값 저장 (검증 포함)
     */
    fun saveSettingsAndConnect() {
        // Validation uses one snapshot. A required PIN is checked only for a length of exactly
        // four, and then the mode picks the save path.
        val state = _uiState.value
        
        // PIN 검증
        if (state.needsPin && state.pinInput.length != 4) {
            _uiState.update { it.copy(error = "PIN must be 4 digits") }
            return
        }
        
        // Local mode needs no server fields. Server mode requires both server URL and screen ID
        // before it hands off.
        if (state.isLocalMode) {
            // 로컬 모드: PIN만 확인 후 저장
            saveLocalModeSettings()
        } else {
            // 서버 모드: 서버 설정값 검증 및 저장
            if (state.serverUrl.isEmpty() || state.screenId.isEmpty()) {
                _uiState.update { it.copy(error = "Server URL and Screen ID required") }
                return
            }
            // 서버 모드에서만 검증 및 저장
            saveServerModeSettings()
        }
    }
    
    /**
     * 로컬 모드 설정값 저장
     */
    private fun saveLocalModeSettings() {
        // The snapshot is taken before launch, so the values saved and the values copied back into
        // the state are the same, even if the state changes meanwhile.
        val state = _uiState.value
        
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            
            try {
                // PIN 저장
                if (state.needsPin) {
                    settingsRepo.setPin(state.pinInput)
                }
                
                // 로컬 모드 설정 저장
                settingsRepo.setIsLocalMode(true)
                settingsRepo.setLocalBluetoothDevice(state.localBluetoothDevice)
                settingsRepo.setLocalUserName(state.localUserName)
                settingsRepo.setLocalUserHeight(state.localUserHeight)
                settingsRepo.setLocalUserWeight(state.localUserWeight)
                settingsRepo.setLocalUserAge(state.localUserAge)
                settingsRepo.setLocalUserGender(state.localUserGender)
                
                Log.d("MainViewModel", "Local mode settings saved: BLE=${state.localBluetoothDevice}, User=${state.localUserName}")
                
                // Marks the device configured, clears the PIN prompt, closes the settings dialog
                // and moves to the home screen. Name, age and Bluetooth device are copied back
                // from the saved snapshot, and the device becomes the sensor that CONNECTING
                // scans for, while height, weight and gender are saved but not copied back here.
                _uiState.update { 
                    it.copy(
                        isLoading = false,
                        isLocalMode = true,
                        isConfigured = true,
                        needsPin = false,
                        localUserName = state.localUserName,
                        localUserAge = state.localUserAge,
                        localBluetoothDevice = state.localBluetoothDevice,
                        sensorId = state.localBluetoothDevice,
                        screen = Screen.HOME
                    )
                }
                
            } catch (e: Exception) {
                Log.e("MainViewModel", "Save local settings error", e)
                // On failure the dialog stays open with the error and isConfigured keeps its old
                // value. Repository setters that already ran are not undone.
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }
    
    /*
     * Keeps the tablet's screen state in one StateFlow that is changed only by copying the current
     * value, saves server-mode settings and logs in, and passes BLE commands on to the manager. Server
     * setup reads a snapshot of the state, writes each setting to the repository, builds the API
     * client from the server URL and logs in. On success it stores the token, moves to the home screen
     * and refreshes session state. Navigation methods only change the screen field and related flags.
     */

    /**
     * Server mode: save settings, login, and proceed.
     */
    private fun saveServerModeSettings() {
        // The snapshot is read before launching, so the coroutine saves the values present at call
        // time even if fields change while it runs.
        val state = _uiState.value
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // Save PIN if required
                if (state.needsPin) {
                    settingsRepo.setPin(state.pinInput)
                }

                // Every setting is written before login, so they stay stored even when the login
                // that follows fails.
                settingsRepo.setIsLocalMode(false)
                settingsRepo.setGymId(state.gymId)
                settingsRepo.setScreenId(state.screenId)
                settingsRepo.setAdminUrl(state.adminUrl)
                settingsRepo.setServerUrl(state.serverUrl)
                settingsRepo.setRefreshPeriod(state.refreshPeriod)
                settingsRepo.setDevicePassword(state.devicePassword)

                apiService = ApiService.create(state.serverUrl)

                val loginReq = LoginRequest(state.screenId, state.devicePassword)
                val loginResp = apiService?.login(loginReq)

                // A non-successful response, or a null client, shows "Login failed"; a thrown
                // exception is handled in the catch instead and shows its own message.
                if (loginResp?.isSuccessful == true) {
                    val body = loginResp.body()!!
                    // The token is kept in memory for later calls and also persisted through the
                    // repository.
                    token = body.token
                    settingsRepo.setToken(body.token)
                    settingsRepo.setEquipmentName(body.equipmentName)
                    _uiState.update { it.copy(
                        screen = Screen.HOME,
                        isLoading = false,
                        isConfigured = true,
                        needsPin = false,
                        isLocalMode = false,
                        equipmentName = body.equipmentName,
                        serverConnected = true
                    )}
                    // Runs only after the state has switched to HOME with the device configured and online.
                    refreshSessionState()
                } else {
                    _uiState.update { it.copy(isLoading = false, error = "Login failed") }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Save settings error", e)
                _uiState.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    fun verifyPin(pin: String): Boolean {
        // Blocks the calling thread until the stored PIN is read, then compares the two strings
        // exactly.
        return kotlinx.coroutines.runBlocking {
            pin == settingsRepo.getPin()
        }
    }

    fun navigateTo(screen: Screen) {
        // Clearing the error here drops any message from the previous screen.
        _uiState.update { it.copy(screen = screen, error = null) }
    }

    fun goToSettings() {
        _uiState.update { it.copy(screen = Screen.SETTINGS) }
    }

    fun goToHome() {
        _uiState.update { it.copy(screen = Screen.HOME, error = null) }
    }

    fun startBleScan() {
        Log.e("MainViewModel", ">>> startBleScan called <<<")
        // The BLE methods only log and forward to the manager; they return no result, so outcomes
        // arrive through the manager itself.
        bleManager.startScan()
    }

    fun stopBleScan() {
        Log.e("MainViewModel", ">>> stopBleScan called <<<")
        bleManager.stopScan()
    }

    fun connectToDevice(device: BleDevice) {
        Log.e("MainViewModel", ">>> connectToDevice: ${device.name} <<<")
        bleManager.connectToDevice(device)
    }

    fun disconnectBle() {
        Log.e("MainViewModel", ">>> disconnectBle called <<<")
        bleManager.disconnect()
    }

    /*
     * Holds the tablet's screen state and runs two flows: server session refresh and BLE strap
     * connection. refreshSessionState fetches the session with a bearer token and merges it into
     * _uiState, and startPolling repeats it every five seconds until stopPolling or the ViewModel's
     * scope ends. startConnecting scans for the sensorId that the refresh stored, with a 15-second
     * timeout. selectStrap connects to a discovered device and stores its name as the new sensorId.
     * Refresh does nothing while token or apiService is null.
     */

    fun refreshSessionState() {
        // In local mode the network is skipped entirely, so polling keeps ticking but each tick
        // returns here.
        if (_uiState.value.isLocalMode) return
        viewModelScope.launch {
            try {
                Log.d("MainViewModel", "refreshSessionState: starting, hasToken=${token != null}")
                // A missing token or service ends the refresh without touching state, so serverConnected
                // keeps its previous value.
                val authHeader = token?.let { "Bearer $it" } ?: return@launch
                val response = apiService?.getSession(authHeader) ?: return@launch
                Log.d("MainViewModel", "refreshSessionState: response code=${response.code()}, isSuccessful=${response.isSuccessful}")
                if (response.isSuccessful) {
                    val sessionState = response.body() ?: return@launch
                    val classInfo = sessionState.classInfo
                    val nextClass = sessionState.nextClass
                    val equipment = sessionState.equipment
                    val sensor = sessionState.sensor

                    Log.d("MainViewModel", "Session response: classInfo=$classInfo, nextClass=$nextClass, equipment=$equipment, sensor=$sensor")
                    Log.d("MainViewModel", "classInfo details: className=${sessionState.classInfo?.className}, instructor=${sessionState.classInfo?.instructor}")
                    Log.d("MainViewModel", "reservedUser: ${sessionState.reservedUser?.name}")

                    // Class fields fall back from the current class to the next one. For example,
                    // with classInfo null and nextClass named "Spin", className becomes "Spin" and
                    // isClassTime is false. equipmentName keeps its old value when the server
                    // omits it, but sensorId is overwritten even with null. Both multipliers
                    // default to 0.5 when absent.
                    _uiState.update { state ->
                        state.copy(
                            equipmentName = sessionState.equipment?.name ?: state.equipmentName,
                            className = sessionState.classInfo?.className ?: sessionState.nextClass?.className,
                            instructor = sessionState.classInfo?.instructor ?: sessionState.nextClass?.instructor,
                            classStartTime = sessionState.classInfo?.startTime ?: sessionState.nextClass?.startTime,
                            sensorId = sessionState.sensor,
                            isClassTime = sessionState.classInfo != null,
                            serverConnected = true,
                            reservedUserName = sessionState.reservedUser?.name,
                            calorieMultiplierMale = sessionState.calorieMultiplierMale?.toFloat() ?: 0.5f,
                            calorieMultiplierFemale = sessionState.calorieMultiplierFemale?.toFloat() ?: 0.5f
                        )
                    }
                    Log.d("MainViewModel", "uiState after update: className=${_uiState.value.className}, isClassTime=${_uiState.value.isClassTime}, reservedUser=${_uiState.value.reservedUserName}")
                } else {
                    // A non-success HTTP reply only logs and leaves serverConnected unchanged. Only a
                    // thrown exception marks the tablet offline.
                    val code = response.code()
                    val error = response.errorBody()?.string()
                    Log.e("MainViewModel", "refreshSessionState: failed with code=$code, error=$error")
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Refresh session error", e)
                // The next successful refresh sets serverConnected back to true.
                _uiState.update { state ->
                    state.copy(
                        serverConnected = false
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

        // Give up the scan if nothing was found within 15 seconds; a new attempt cancels the
        // timeout of the one before.
        connectTimeoutJob?.cancel()
        connectTimeoutJob = viewModelScope.launch {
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
            Log.e("MainViewModel", ">>> showPickStrap called <<<")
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
    /*
     * Holds the tablet's screen state in one state flow, and every change goes through atomic copy
     * updates. startWorkout picks the local or server path from isLocalMode. The local path starts or
     * resumes a session, then runs a loop that logs the current heart rate, effort and calories.
     * useServerFallback first marks the connection as server fallback, then asks the server to connect
     * and records the result. The flow, the calorie counters and the loop job are shared state between
     * these calls.
     */
    
    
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
                            isServerFallback = true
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
            _uiState.update { it.copy(screen = Screen.WORKOUT, isLoading = false, error = null) }
            return
        }
        
        // Create a local session ID (negative to distinguish from server sessions)
        val localSessionId = -(System.currentTimeMillis() / 1000).toInt()
        
        // Reset workout counters
        lastCalorieCalcTime = 0L
        caloriesAccumulator = 0.0
        localReadings.clear()
        
        // The id is the current epoch time in seconds, negated. For example, 1,700,000,000,000 ms
        // gives -1,700,000,000. Effort and calories read the user fields, so they take the local
        // profile's values.
        _uiState.update {
            it.copy(
                screen = Screen.WORKOUT,
                isLoading = false,
                error = null,
                sessionId = localSessionId,
                calories = 0,
                workoutStartTime = System.currentTimeMillis(),
                userAge = it.localUserAge,
                userWeight = it.localUserWeight.toFloat(),
                userGender = it.localUserGender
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
    /*
     * Starts or resumes a server workout session for the tablet and publishes the outcome through one
     * StateFlow of UiState. startServerWorkout runs in viewModelScope and first reuses any existing
     * sessionId. Otherwise it checks token and apiService, calls startSession, and then calls
     * getSession to seed the calorie total. It then writes the session and user profile into the state
     * and calls startHrSubmission. Token and apiService must be set before a new session can start.
     * The calorie fields are reset on every new start.
     */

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
                    screen = Screen.WORKOUT,
                    isLoading = false,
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
                _uiState.update { it.copy(isLoading = false, error = "Not authenticated. Please reconfigure in Settings.") }
                return@launch
            }

            if (apiService == null) {
                Log.e("MainViewModel", "startServerWorkout: apiService is null")
                _uiState.update { it.copy(isLoading = false, error = "Server not configured. Please check Settings.") }
                return@launch
            }

            // isLoading is raised only after both preconditions pass, and every exit below lowers it
            // again.
            _uiState.update { it.copy(isLoading = true, error = null) }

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
                    _uiState.update { it.copy(isLoading = false, error = errorMsg) }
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
                        isLoading = false,
                        error = null,
                        screen = Screen.WORKOUT,
                        sessionId = body.sessionId,
                        userName = body.user?.firstName ?: body.user?.name,
                        userAge = body.user?.age ?: 30,
                        userWeight = body.user?.weight ?: 70f,
                        userGender = body.user?.gender ?: "male",
                        calories = accumulatedCalories,  // Start with accumulated calories
                        workoutStartTime = System.currentTimeMillis(),
                    )
                }

                // Start HR submission
                startHrSubmission()

            } catch (e: java.net.UnknownHostException) {
                // The specific catches come first because both exceptions are also Exceptions and
                // would otherwise fall into the generic branch.
                Log.e("MainViewModel", "Start workout error - network", e)
                _uiState.update { it.copy(isLoading = false, error = "Network error. Check your connection.") }
            } catch (e: java.net.SocketTimeoutException) {
                Log.e("MainViewModel", "Start workout error - timeout", e)
                _uiState.update { it.copy(isLoading = false, error = "Server timeout. Please try again.") }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Start workout error", e)
                _uiState.update { it.copy(isLoading = false, error = "Connection failed: ${e.message}") }
            }
        }
    }

    /*
     * Runs the live heart-rate workout. While a session is open, a repeating job uploads buffered
     * heart-rate points every two seconds. reconnectSensor rescans the BLE sensor with a 15-second
     * timeout, and endWorkout closes the session either locally or through the API. Every path reads
     * and writes the shared _uiState flow: it supplies the session id, sensor id, mode and start time,
     * and it receives screen changes and the final summary. The submission loop and the final flush
     * share hrBuffer, and both cancel hrSubmitJob before ending or reconnecting.
     */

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
                screen = Screen.CONNECTING,
                connectingState = ConnectingState.SEARCHING,
            )
        }
        bleManager.startScan(_uiState.value.sensorId)
        // Watchdog: if the state still reads SEARCHING after 15 s, scanning stops and the attempt
        // is marked FAILED. Any other state is left alone. It replaces the timeout of the attempt
        // before.
        connectTimeoutJob?.cancel()
        connectTimeoutJob = viewModelScope.launch {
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

        // With no server data, avgHR, maxHR and avgEffort come from the session's readings
        // (truncated; 0 without any) and the history is empty.
        _uiState.update {
            it.copy(
                screen = Screen.SUMMARY,
                isLoading = false,
                summary = WorkoutSummary(
                    duration = duration,
                    avgHR = localReadings.average().toInt(),
                    maxHR = localReadings.maxOrNull() ?: 0,
                    calories = it.calories,
                    avgEffort = localReadings.map { hr -> calculateEffort(hr) }.average().toInt(),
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
                            screen = Screen.SUMMARY,
                            isLoading = false,
                            summary = WorkoutSummary(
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
                    _uiState.update { it.copy(screen = Screen.SUMMARY, isLoading = false) }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "End workout error", e)
                // Any failure still moves to the summary screen and leaves the existing
                // summary in place.
                _uiState.update { it.copy(screen = Screen.SUMMARY, isLoading = false) }
            }
        }
    }

    /*
     * Keeps the tablet's screen state in one MutableStateFlow and changes it only through copy-based
     * updates. Heart-rate readings go to calculateEffort and calculateCaloriesIncrement, which read
     * age, weight, gender and multipliers from the current state. The calorie method also keeps a
     * timestamp and a running total between calls. Session history comes through a nullable ApiService
     * and becomes an HrHistoryPoint list, and every failure yields an empty list. Resetting settings
     * clears the gym fields and shows loading, then reloads from the server, restoring a snapshot if
     * that throws.
     */

    /**
     * If apiService is null, response is null and the else branch logs a null code. A successful
     * response with a missing body or data also returns an empty list.
     */
    private suspend fun fetchSessionHistory(auth: String, sessionId: Int): List<HrHistoryPoint> {
        return try {
            val response: Response<SessionHistoryResponse>? = apiService?.getSessionHistory(auth, sessionId)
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
                heartRate = 0,
                effort = 0,
                calories = 0,
                workoutStartTime = 0L,
                sessionId = null,
                isServerFallback = false
            )
        }
        refreshSessionState()
    }

    internal fun calculateEffort(hr: Int): Int {
        val state = _uiState.value
        // Age 30 gives 205.8 minus 20.55, which is 185.25 and truncates to 185. The floor of 150
        // takes over above about age 81.
        val maxHr = (205.8 - 0.685 * state.userAge).toInt().coerceAtLeast(150)
        // With a max of 185, a heart rate of 148 gives 80. Readings above the max are capped at
        // 100.
        return ((hr.toFloat() / maxHr) * 100).toInt().coerceIn(0, 100)
    }

    internal fun calculateCaloriesIncrement(hr: Int): Int {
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
            currentState.copy(
                isLoading = true,
                error = null,
                gymId = ""
            )
        }
        Log.e(TAG, "isLoading is now: ${_uiState.value.isLoading}")
        
        val baseUrl = ADMIN_URL
        // Reads from the backup because the update above has already blanked gymId in state. An
        // empty id falls back to "1".
        val gymId = backup.gymId.ifEmpty { GYM_ID } // Берем gymId из сохранённой копии или по умолчанию "1"
        val androidId = getAndroidId()
        Log.e(TAG, "=== RESET SETTINGS START ===")
        Log.e(TAG, "Calling API: $baseUrl$gymId/$androidId")
        // Runs asynchronously, so this function returns while isLoading is still true.
        viewModelScope.launch {
            try {
                resetSettingsFromServerBody(this@MainViewModel, baseUrl, gymId, androidId, backup)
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
        private const val GYM_ID = "1"
        internal const val DEVICE_ID_FILE = "/sdcard/Download/bodyform_device.txt"
        /** The admin server; the system property "alvotro.adminUrl" points it elsewhere. */
        internal val ADMIN_URL: String
            get() = System.getProperty("alvotro.adminUrl") ?: "https://admin.gymtablet.example/server/"
    }

}

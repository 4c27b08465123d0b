/*
 * Stores the tablet's settings as string preferences in the DataStore that getDataStore returns
 * for the context, and reads them back. Each setting has a Flow that follows every change, a
 * suspend getter that takes its current value once, and a suspend setter that writes it in its own
 * edit. Boolean and Int settings are saved as text and parsed again when read. isConfigured and
 * hasPin build on the getters to decide whether setup is finished.
 */
package com.alvotro.tablet.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * App settings repository backed by DataStore preferences.
 */
class SettingsRepository(private val context: Context) {
    
    // Flows
    val pin: Flow<String?> = getDataStore(context).data.map { it[KEY_PIN] }
    /**
     * Each flow maps the whole preferences snapshot down to one key and emits null while that key
     * has never been written, so collectors see a new value after every edit to the store.
     */
    val gymId: Flow<String?> = getDataStore(context).data.map { it[KEY_GYM_ID] }
    val screenId: Flow<String?> = getDataStore(context).data.map { it[KEY_SCREEN_ID] }
    val adminUrl: Flow<String?> = getDataStore(context).data.map { it[KEY_ADMIN_URL] }
    val serverUrl: Flow<String?> = getDataStore(context).data.map { it[KEY_SERVER_URL] }
    val refreshPeriod: Flow<String?> = getDataStore(context).data.map { it[KEY_REFRESH_PERIOD] }
    val token: Flow<String?> = getDataStore(context).data.map { it[KEY_TOKEN] }
    val equipmentName: Flow<String?> = getDataStore(context).data.map { it[KEY_EQUIPMENT_NAME] }
    val devicePassword: Flow<String?> = getDataStore(context).data.map { it[KEY_DEVICE_PASSWORD] }
    val lastSettingsUpdate: Flow<String?> = getDataStore(context).data.map { it[KEY_LAST_SETTINGS_UPDATE] }
    /**
     * The text is parsed with toBoolean, which gives true only for "true" in any letter case and
     * false for anything else; a missing key stays null.
     */
    val screenIdLocked: Flow<Boolean?> = getDataStore(context).data.map { it[KEY_SCREEN_ID_LOCKED]?.toBoolean() }

    // Local mode specific flows
    val isLocalMode: Flow<Boolean> = getDataStore(context).data.map { it[KEY_IS_LOCAL_MODE]?.toBoolean() ?: false }
    val localBluetoothDevice: Flow<String?> = getDataStore(context).data.map { it[KEY_LOCAL_BLUETOOTH_DEVICE] }
    val localUserName: Flow<String?> = getDataStore(context).data.map { it[KEY_LOCAL_USER_NAME] }
    /**
     * toInt throws NumberFormatException on text that is not a whole number, such as "1.8", and
     * that exception reaches the collector or the getter.
     */
    val localUserHeight: Flow<Int?> = getDataStore(context).data.map { it[KEY_LOCAL_USER_HEIGHT]?.toInt() }
    val localUserWeight: Flow<Int?> = getDataStore(context).data.map { it[KEY_LOCAL_USER_WEIGHT]?.toInt() }
    val localUserAge: Flow<Int?> = getDataStore(context).data.map { it[KEY_LOCAL_USER_AGE]?.toInt() }
    val localUserGender: Flow<String?> = getDataStore(context).data.map { it[KEY_LOCAL_USER_GENDER] }

    // Get methods
    suspend fun getPin(): String? = pin.first()
    /**
     * Each getter suspends until the store gives its first snapshot, returns that value and stops
     * collecting.
     */
    suspend fun getGymId(): String? = gymId.first()
    suspend fun getScreenId(): String? = screenId.first()
    suspend fun getAdminUrl(): String? = adminUrl.first()
    suspend fun getServerUrl(): String? = serverUrl.first()
    suspend fun getRefreshPeriod(): String? = refreshPeriod.first()
    suspend fun getToken(): String? = token.first()
    suspend fun getEquipmentName(): String? = equipmentName.first()
    suspend fun getDevicePassword(): String? = devicePassword.first()
    suspend fun getLastSettingsUpdate(): String? = lastSettingsUpdate.first()
    suspend fun getScreenIdLocked(): Boolean? = screenIdLocked.first()

    // Get methods for local mode specific preferences
    suspend fun getIsLocalMode(): Boolean = isLocalMode.first()
    suspend fun getLocalBluetoothDevice(): String? = localBluetoothDevice.first()
    suspend fun getLocalUserName(): String? = localUserName.first()
    suspend fun getLocalUserHeight(): Int? = localUserHeight.first()
    suspend fun getLocalUserWeight(): Int? = localUserWeight.first()
    suspend fun getLocalUserAge(): Int? = localUserAge.first()
    suspend fun getLocalUserGender(): String? = localUserGender.first()
    
    // Set methods
    suspend fun setPin(value: String) { getDataStore(context).edit { it[KEY_PIN] = value } }
    /**
     * Each setter is a separate edit transaction, so a run of setters is not atomic and a reader
     * can see some values already written and others not yet.
     */
    suspend fun setGymId(value: String) { getDataStore(context).edit { it[KEY_GYM_ID] = value } }
    suspend fun setScreenId(value: String) { getDataStore(context).edit { it[KEY_SCREEN_ID] = value } }
    suspend fun setAdminUrl(value: String) { getDataStore(context).edit { it[KEY_ADMIN_URL] = value } }
    suspend fun setServerUrl(value: String) { getDataStore(context).edit { it[KEY_SERVER_URL] = value } }
    suspend fun setRefreshPeriod(value: String) { getDataStore(context).edit { it[KEY_REFRESH_PERIOD] = value } }
    suspend fun setToken(value: String) { getDataStore(context).edit { it[KEY_TOKEN] = value } }
    suspend fun setEquipmentName(value: String) { getDataStore(context).edit { it[KEY_EQUIPMENT_NAME] = value } }
    suspend fun setDevicePassword(value: String) { getDataStore(context).edit { it[KEY_DEVICE_PASSWORD] = value } }
    suspend fun setLastSettingsUpdate(value: String) { getDataStore(context).edit { it[KEY_LAST_SETTINGS_UPDATE] = value } }
    /**
     * Saved as "true" or "false" and read back through toBoolean in screenIdLocked.
     */
    suspend fun setScreenIdLocked(value: Boolean) { getDataStore(context).edit { it[KEY_SCREEN_ID_LOCKED] = value.toString() } }

    // Set methods for local mode specific preferences
    suspend fun setIsLocalMode(value: Boolean) { getDataStore(context).edit { it[KEY_IS_LOCAL_MODE] = value.toString() } }
    suspend fun setLocalBluetoothDevice(value: String) { getDataStore(context).edit { it[KEY_LOCAL_BLUETOOTH_DEVICE] = value } }
    suspend fun setLocalUserName(value: String) { getDataStore(context).edit { it[KEY_LOCAL_USER_NAME] = value } }
    /**
     * The numbers go in as text, so 180 is stored as "180" and toInt turns it back into 180.
     */
    suspend fun setLocalUserHeight(value: Int) { getDataStore(context).edit { it[KEY_LOCAL_USER_HEIGHT] = value.toString() } }
    suspend fun setLocalUserWeight(value: Int) { getDataStore(context).edit { it[KEY_LOCAL_USER_WEIGHT] = value.toString() } }
    suspend fun setLocalUserAge(value: Int) { getDataStore(context).edit { it[KEY_LOCAL_USER_AGE] = value.toString() } }
    suspend fun setLocalUserGender(value: String) { getDataStore(context).edit { it[KEY_LOCAL_USER_GENDER] = value } }
    
    // Clear token
    suspend fun clearToken() { getDataStore(context).edit { it.remove(KEY_TOKEN) } }
    
    // Check if setup is complete
    suspend fun isConfigured(): Boolean {
        // The values are read with separate first() calls, so each one comes from its own snapshot
        // rather than from one shared read.
        val pin = getPin()
        val isLocalMode = getIsLocalMode()
        
        // In local mode, we only need PIN set for admin access
        // In server mode, we need all server settings too
        return if (isLocalMode) {
            // In local mode only a PIN is checked, and an empty string counts as missing.
            !pin.isNullOrEmpty()
        } else {
            val serverUrl = getServerUrl()
            val screenId = getScreenId()
            val token = getToken()
            
            // In server mode all four values must be present and non-empty. For example, with pin
            // "1234", serverUrl and screenId set and the token cleared, the result is false.
            !pin.isNullOrEmpty() && 
            !serverUrl.isNullOrEmpty() && 
            !screenId.isNullOrEmpty() && 
            !token.isNullOrEmpty()
        }
    }
    
    // Check if PIN is set
    suspend fun hasPin(): Boolean {
        // Uses the same non-empty test as the local-mode branch of isConfigured.
        val pin = getPin()
        return !pin.isNullOrEmpty()
    }
    
    /**
     * Every key is a string key, even for settings read as Boolean or Int. The key names are the
     * names written to storage, so renaming one stops reading values saved under the old name.
     */
    companion object {
        // Settings keys
        internal val KEY_PIN = stringPreferencesKey("pin")
        internal val KEY_GYM_ID = stringPreferencesKey("gym_id")
        internal val KEY_SCREEN_ID = stringPreferencesKey("screen_id")
        internal val KEY_ADMIN_URL = stringPreferencesKey("admin_url")
        internal val KEY_SERVER_URL = stringPreferencesKey("server_url")
        internal val KEY_REFRESH_PERIOD = stringPreferencesKey("refresh_period")
        internal val KEY_TOKEN = stringPreferencesKey("token")
        internal val KEY_EQUIPMENT_NAME = stringPreferencesKey("equipment_name")
        internal val KEY_DEVICE_PASSWORD = stringPreferencesKey("device_password")
        internal val KEY_LAST_SETTINGS_UPDATE = stringPreferencesKey("last_settings_update")
        internal val KEY_SCREEN_ID_LOCKED = stringPreferencesKey("screen_id_locked")
        
        // Local mode specific keys
        internal val KEY_IS_LOCAL_MODE = stringPreferencesKey("is_local_mode")
        internal val KEY_LOCAL_BLUETOOTH_DEVICE = stringPreferencesKey("local_bluetooth_device")
        internal val KEY_LOCAL_USER_NAME = stringPreferencesKey("local_user_name")
        internal val KEY_LOCAL_USER_HEIGHT = stringPreferencesKey("local_user_height")
        internal val KEY_LOCAL_USER_WEIGHT = stringPreferencesKey("local_user_weight")
        internal val KEY_LOCAL_USER_AGE = stringPreferencesKey("local_user_age")
        internal val KEY_LOCAL_USER_GENDER = stringPreferencesKey("local_user_gender")
    }
}

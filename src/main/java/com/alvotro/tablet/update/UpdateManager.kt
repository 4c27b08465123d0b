/*
 * Keeps the app-update flow in one StateFlow. checkForUpdates asks the admin server for the gym's
 * latest build and publishes it only when its versionCode is above the running one. downloadUpdate
 * streams the APK into the cache on the IO dispatcher, reports percentage progress, then opens the
 * system installer through a FileProvider URI. updateStateCollector copies every emitted state
 * into UiState. A successful check replaces the whole state, while the download changes fields by
 * copy, so a check that finishes during a download clears the download flags.
 */
package com.alvotro.tablet.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.alvotro.tablet.BuildConfig
import com.alvotro.tablet.data.api.AdminApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * downloadProgress runs from 0 to 100; error is cleared when the next download starts.
 */
data class UpdateState(
    val updateAvailable: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val downloadProgress: Int = 0,
    val isDownloading: Boolean = false,
    val error: String? = null
)

/**
 * Asks the admin server for a newer build, downloads its APK into the cache and hands it to the
 * package installer through the app's FileProvider.
 */
class UpdateManager(private val context: Context) {

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * One client serves every download and reuses its connections.
     */
    private val client = OkHttpClient()

    /**
     * Only a versionCode above the running build counts as an update. A failed check is logged and
     * leaves the state as it was.
     */
    suspend fun checkForUpdates(adminUrl: String, gymId: String) {
        try {
            val response = AdminApiService.create(adminUrl).getUpdateInfo(gymId)
            val info = response.body()
            if (response.isSuccessful && info != null) {
                // For example, a server versionCode of 42 against a running 41 counts as an
                // update. A code of 41 or lower sets updateAvailable to false and updateInfo to
                // null.
                val available = info.versionCode > BuildConfig.VERSION_CODE
                _state.value = UpdateState(updateAvailable = available, updateInfo = info.takeIf { available })
            } else {
                // A non-2xx answer or an empty body is only logged, and the previous state stays.
                Log.e("UpdateManager", "Update check failed: HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e("UpdateManager", "Update check error", e)
        }
    }

    suspend fun downloadUpdate(info: UpdateInfo) {
        // Progress and any earlier error are cleared before the first byte arrives.
        _state.update { it.copy(isDownloading = true, downloadProgress = 0, error = null) }
        try {
            // Every download writes the same cache file and replaces the previous APK.
            val file = File(context.cacheDir, "update.apk")
            withContext(Dispatchers.IO) {
                // use closes the response, and with it the connection, both on success and when an
                // exception is thrown.
                client.newCall(Request.Builder().url(info.url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Download failed: HTTP ${response.code}")
                    val body = response.body!!
                    // Without a Content-Length the progress stays at 0 until the end.
                    val total = body.contentLength()
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            // done is a Long, so done * 100 cannot overflow for large files;
                            // 5,000,000 of 20,000,000 bytes gives 25.
                            var done = 0L
                            while (true) {
                                val read = input.read(buffer)
                                // read returns -1 at end of stream; a zero-length read simply
                                // loops again.
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                done += read
                                // Progress is published after each chunk of at most 8 KB.
                                if (total > 0) _state.update { it.copy(downloadProgress = (done * 100 / total).toInt()) }
                            }
                        }
                    }
                }
            }
            // Progress is set to 100 here even when the length was unknown.
            _state.update { it.copy(downloadProgress = 100, isDownloading = false) }

            // The authority must match the FileProvider declared for the app, and the cache path
            // must be among its shared paths. Otherwise getUriForFile throws and the catch below
            // records the error.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting an activity from a non-Activity context, and the read
                // grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("UpdateManager", "Update download error", e)
            // An exception without a message falls back to a fixed text.
            _state.update { it.copy(isDownloading = false, error = e.message ?: "Download failed") }
        }
    }

    /**
     * Returns to the defaults: no update, no progress, no error.
     */
    fun reset() {
        _state.value = UpdateState()
    }
}

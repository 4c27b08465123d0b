/*
 * Robolectric tests that drive MainViewModel's update flow against FakeServers. offer registers an
 * update answer with a chosen versionCode, asks the view model to check for updates, and waits
 * until the UI state matches. The tests then download the APK and inspect the cached file and the
 * started installer intent, or check that a failed download leaves an error. The FakeServers rule
 * has order 0, so JUnit sets it up before the activity rule launches MainActivity.
 */
package com.alvotro.tablet

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvotro.tablet.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule(order = 0) val servers = FakeServers()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The view model is looked up again on each access, but ViewModelProvider returns the same
     * MainViewModel instance for as long as the activity lives.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val state get() = viewModel.uiState.value

    /**
     * Polls for up to 5 seconds. Compose goes idle before each check so that pending state updates
     * are visible, and waitUntil fails the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }

    private fun offer(versionCode: Int, available: Boolean) {
        // versionName is "2." followed by the code, so offer(2, …) gives "2.2", which the first
        // test asserts.
        servers.on("GET", "/server/1/update", """{"versionCode":$versionCode,"versionName":"2.$versionCode","url":"${servers.gymUrl}files/update.apk"}""")
        viewModel.checkForUpdates()
        // Both fields must agree with available, so an offer left over from an earlier call makes
        // the wait time out.
        waitFor { state.updateAvailable == available && (state.updateInfo != null) == available }
    }

    /** A newer build is offered, downloads to 100 and opens the installer on its content URI; dismiss clears it. */
    @Test
    fun newerBuildDownloadsAndOpensTheInstaller() {
        servers.on("GET", "/files/update.apk", "APK-BYTES")
        offer(2, available = true)
        assertEquals("2.2", state.updateInfo!!.versionName)

        // Clearing first means nextStartedActivity below sees only the activity that the download
        // starts.
        shadowOf(app).clearNextStartedActivities()
        viewModel.downloadAndInstallUpdate()
        waitFor { state.updateDownloadProgress == 100 && !state.isDownloadingUpdate }
        assertEquals("APK-BYTES", File(app.cacheDir, "update.apk").readText())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.alvotro.tablet.fileprovider/updates/update.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertNull(state.updateError)

        viewModel.dismissUpdate()
        assertFalse(state.updateAvailable)
        assertNull(state.updateInfo)
    }

    /** Rule: a versionCode equal to or below the running build is no update. */
    @Test
    fun equalOrLowerVersionIsNoUpdate() {
        offer(2, available = true)
        // Each no-update offer follows an available one, so the wait passes only if the check
        // clears the earlier offer.
        offer(BuildConfig.VERSION_CODE, available = false)
        offer(2, available = true)
        offer(BuildConfig.VERSION_CODE - 1, available = false)
    }

    /** Rule: a download that fails sets updateError and starts no installer. */
    @Test
    fun failedDownloadSetsUpdateError() {
        // No answer for /files/update.apk is registered here. The test expects the download
        // request to be made and still end in updateError.
        offer(2, available = true)
        shadowOf(app).clearNextStartedActivities()
        viewModel.downloadAndInstallUpdate()
        waitFor { state.updateError != null }
        assertFalse(state.isDownloadingUpdate)
        assertTrue(servers.requestsTo("/files/update.apk").isNotEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

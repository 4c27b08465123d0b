/*
 * Checks Spare Device Mode from the settings screen: after switching it on, picking the spare
 * "sca" and applying, the app writes the spare's ID to the device ID file, fetches that ID's admin
 * settings, and reconnects under it. Applying the real device ID then deletes the file and fetches
 * the settings for "unknown" again. The setup rule creates the file's parent directories and
 * serves both admin answers before the activity launches. After the test it removes the file and
 * only the directories it created.
 */
package com.alvotro.tablet

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvotro.tablet.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SpareDeviceTest {
    @get:Rule(order = 0) val servers = FakeServers()
    @get:Rule(order = 1) val setup = object : ExternalResource() {
        override fun before() {
            // The parent directories must exist before the app can write the ID file.
            idFile.parentFile!!.mkdirs()
            servers.serveServerSetup()
            // The spare's admin answer gives screen sca and sensor HRM-0002, and carries no PIN.
            servers.on("GET", "/server/1/$SPARE_ID", """{"localUrl":"${servers.gymUrl}","screenName":"Bike A",
                "settings":{"screenId":"sca","bluetoothDevice":"HRM-0002","gymId":"1","isLocalMode":false}}""")
        }

        override fun after() {
            idFile.delete()
            // createdDirs lists the deepest directory first, so each is already empty when it is
            // deleted.
            createdDirs.forEach { it.delete() }
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The file whose content the app uses as the device ID.
     */
    private val idFile = File(MainViewModel.DEVICE_ID_FILE)
    /**
     * Computed when the instance is built, before the setup rule's mkdirs: the ancestors that do
     * not exist yet, from the nearest upward.
     */
    private val createdDirs = generateSequence(idFile.parentFile) { it.parentFile }.takeWhile { !it.exists() }.toList()

    /**
     * PIN 1234 comes from serveServerSetup's answer for the real device.
     */
    private fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.onNodeWithText("OK").performClick()
    }

    /**
     * Opens the selector showing current, picks an entry, then presses the apply button.
     */
    private fun impersonate(current: String, pick: String, apply: String) {
        compose.onNodeWithText(current).performScrollTo().performClick()
        compose.onNodeWithText(pick).performClick()
        compose.onNodeWithText(apply).performScrollTo().performClick()
    }

    /** Spare Device Mode: APPLY with a spare takes its Android ID and admin settings; APPLY (REAL DEVICE) goes back. */
    @Test
    fun spareDeviceTakesTheSpareIdAndItsSettings() {
        val viewModel = ViewModelProvider(compose.activity)[MainViewModel::class.java]
        // Idles inside the loop until the first start has configured the device.
        compose.waitUntil(5_000) { compose.waitForIdle(); viewModel.uiState.value.isConfigured }
        openSettings()
        // Turns Spare Device Mode on, which shows the spare selector.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        impersonate("Use real device ID", "sca", "APPLY SPARE DEVICE")
        compose.waitUntilExactlyOneExists(hasText("HRM-0002"), 5_000)
        // Applying the spare makes exactly one admin request for its ID.
        assertEquals(1, servers.requestsTo("/server/1/$SPARE_ID").size)
        compose.onNodeWithText(SPARE_ID).assertExists()
        compose.onNodeWithText("sca (spare)").assertExists()
        assertEquals(SPARE_ID, idFile.readText())

        // The first editable field receives 1234 before CONNECT. The status line then shows the
        // spare ID after "| ".
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("1234")
        compose.onNodeWithText("CONNECT").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("| $SPARE_ID", substring = true), 5_000)

        openSettings()
        // The selector now reads "sca — Tablet A".
        impersonate("sca — Tablet A", "Use real device ID", "APPLY (REAL DEVICE)")
        compose.waitUntilExactlyOneExists(hasText("real device (no spare assignment)"), 5_000)
        compose.onNodeWithText("unknown").assertExists()
        assertFalse(idFile.exists())
        // Back on the real ID, the admin request for "unknown" is made a second time.
        compose.waitUntil(5_000) { servers.requestsTo("/server/1/unknown").size == 2 }
    }

    private companion object {
        const val SPARE_ID = "58f21dab4a5a94e6"
    }
}

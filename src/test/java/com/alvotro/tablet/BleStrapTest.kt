/*
 * Drives the strap flow through the UI under Robolectric. FakeServers serve the admin setup and
 * session 7, whose sensor is HRM-0001. Strap's calls set Bluetooth power, advertise straps, accept
 * connections and send readings. Each test checks results both in screen text and in the view
 * model's uiState, and uses advance to move time for the 15-second scan limit and the reading
 * upload. show and click wait up to 5 s for a text to exist, so each step can follow the app's
 * asynchronous updates.
 */
package com.alvotro.tablet

import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvotro.tablet.viewmodel.ConnectingState
import com.alvotro.tablet.viewmodel.MainViewModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class BleStrapTest {
    @get:Rule(order = 0) val servers = FakeServers()
    /**
     * Runs after FakeServers starts and before the activity launches, so the app's first requests
     * already get these answers: session 7 with 120 calories, and user Ana, 30, 70, male.
     */
    @get:Rule(order = 1) val session = object : ExternalResource() {
        override fun before() {
            servers.serveServerSetup()
            servers.on("GET", "/api/session", """{"session":{"id":7,"calories":120},"class":{"className":"Spin"},
                "sensor":"HRM-0001","calorieMultiplierMale":3}""")
            servers.on("POST", "/api/session/start", """{"sessionId":7,"user":{"id":1,"firstName":"Ana","age":30,"weight":70,"gender":"male"}}""")
            servers.on("POST", "/api/session/hr", """{"success":true,"count":1}""")
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * mine is the session's HRM-0001 strap; other belongs to an unrelated HRM-0002.
     */
    private val mine = "00:11:22:33:44:01"
    private val other = "00:11:22:33:44:02"

    /**
     * Looked up on each use; for the same activity the provider returns the view model the app
     * itself uses.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    private val state get() = viewModel.uiState.value

    /**
     * Waits only for the node to exist, not for it to be displayed.
     */
    private fun show(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        show(text)
        compose.onNodeWithText(text).performClick()
        // Waiting for idle lets recomposition and any work started by the click settle before the
        // next step.
        compose.waitForIdle()
    }

    private fun connectFromHome() {
        // Power comes first and advertising comes after START, so the scan is already running when
        // the strap appears.
        Strap.power()
        click("START")
        Strap.advertise("HRM-0001", mine)
        Strap.acceptConnection(mine)
        show("✓ Connected")
    }

    private fun toWorkout() {
        connectFromHome()
        click("START WORKOUT")
        show("Welcome back,")
    }

    /** Job: HOME START; the session's strap connects on sight, the list keeps each strap once, filters and marks the session's, leaves GO BACK on screen, a tap connects and the BPM shows. */
    @Test
    fun startListsTheStrapsMarksTheSessionsOneAndATapConnects() {
        Strap.power()
        click("START")
        show("Filter: 'HRM-0001'")
        Strap.advertise("HRM-0002", other)
        // Advertising the same strap twice checks that the list keeps it once. The filter still
        // hides it, hence 0 found.
        Strap.advertise("HRM-0002", other)
        show("Scanning... (0 found)")
        // Seeing the session's strap starts a connection without any tap.
        Strap.advertise("HRM-0001", mine)
        show("Connecting...")
        Strap.acceptConnection(mine)
        // Disconnecting returns to the list of straps.
        click("Disconnect")

        show("YOUR SENSOR")
        compose.onNodeWithText("HRM-0002").assertDoesNotExist()
        // Tapping the filter chip turns the filter off, so both straps count: 2 found, with
        // HRM-0002 listed once.
        click("Filter: 'HRM-0001'")
        show("Scanning... (2 found)")
        compose.onNodeWithText("GO BACK").assertIsDisplayed()
        compose.onNodeWithText(other).assertExists()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("HRM-0001"))
        // The session's strap is shown by name and mark without its address, unlike the other
        // strap.
        compose.onNodeWithText(mine).assertDoesNotExist()
        assertEquals(1, compose.onAllNodesWithText("YOUR SENSOR").fetchSemanticsNodes().size)

        click("HRM-0001")
        show("Connecting...")
        Strap.acceptConnection(mine)
        Strap.beat(mine, 72)
        show("✓ Connected")
        show("72")
        assertEquals(ConnectingState.CONNECTED, state.connectingState)
    }

    /** Job: START WORKOUT opens the workout on the session's calories; readings, equal ones included, then set effort and calories and are uploaded. */
    @Test
    fun startWorkoutShowsEffortAndCaloriesThatFollowTheReadings() {
        connectFromHome()
        Strap.beat(mine, 72)
        click("START WORKOUT")
        show("Ana")
        // The 72 reading arrived before START WORKOUT, when no session was open, so it set only
        // heartRate. Effort therefore shows 0% and calories show the session's 120.
        show("0%")
        show("120")
        compose.onNodeWithText("72").assertExists()

        Strap.beat(mine, 148)
        // A reading of 148 gives 80% and raises calories to 121.
        show("80%")
        show("121")
        Strap.beat(mine, 150)
        show("81%")
        show("150")
        // An equal reading still counts as a new reading.
        Strap.beat(mine, 150)
        advance(Duration.ofSeconds(2))
        compose.waitUntil(5_000) { servers.requestsTo("/api/session/hr").isNotEmpty() }
        val upload = JSONObject(servers.requestsTo("/api/session/hr").first().body.readUtf8())
        assertEquals(7, upload.getInt("sessionId"))
        val data = upload.getJSONArray("data")
        // The upload holds 148, 150 and 150; the 72 taken before the session is absent.
        assertEquals(listOf(148, 150, 150), List(data.length()) { data.getJSONObject(it).getInt("hr") })
    }

    /** Rule: a reading is an unsigned 8-bit value, or a 16-bit little-endian one when flags bit 0 is set. */
    @Test
    fun readingsAreEightOrSixteenBit() {
        connectFromHome()
        // Flags 0x00 mean an unsigned byte, so 200 stays 200 instead of becoming -56.
        Strap.notify(mine, byteArrayOf(0x00, 200.toByte()))
        show("200")
        // Flags 0x01 mean a 16-bit little-endian value: 0x2C, 0x01 gives 0x012C, which is 300.
        Strap.notify(mine, byteArrayOf(0x01, 0x2C, 0x01))
        show("300")
    }

    /** Rule: with Bluetooth off, or without the scan and connect permissions, no scan starts and the screen says why. */
    @Test
    fun bluetoothOffOrNoPermissionStopsTheScan() {
        Strap.power(on = false)
        click("START")
        show("Bluetooth is OFF")
        assertEquals(ConnectingState.BLUETOOTH_OFF, state.connectingState)
        click("GO BACK")

        Strap.power(on = true, granted = false)
        click("START")
        show("Permission Required")
        assertEquals(ConnectingState.NO_PERMISSION, state.connectingState)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // No scan callback was registered, so no scan started.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    /** Rule: no strap within 15 s of the latest START stops the scan and FAILS; a strap connected in time is kept, and a lost link reads as SEARCHING. */
    @Test
    fun fifteenSecondsWithoutTheStrapFails() {
        Strap.power()
        click("START")
        click("GO BACK")
        advance(Duration.ofSeconds(10))
        // The second START at 10 s restarts the limit.
        click("START")
        Strap.advertise("HRM-0002", other)
        advance(Duration.ofSeconds(5))
        // This is 15 s after the first START but only 5 s after the latest, so the state is still
        // searching; an unrelated strap does not count.
        assertEquals(ConnectingState.SEARCHING, state.connectingState)
        advance(Duration.ofSeconds(10))
        // 15 s after the latest START, the attempt fails.
        assertEquals(ConnectingState.FAILED, state.connectingState)
        Strap.advertise("HRM-0001", mine)
        // After the failure the scan is stopped, so the session's strap no longer connects.
        assertNull(viewModel.bleManager.connectedDevice.value)
        click("GO BACK")

        connectFromHome()
        advance(Duration.ofSeconds(15))
        // A connection made in time is not dropped by the limit.
        assertEquals(ConnectingState.CONNECTED, state.connectingState)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        // Losing the GATT link reports DISCONNECTED, which bleStateCollector maps to SEARCHING.
        shadowOf(adapter.getRemoteDevice(mine)).bluetoothGatts.last().disconnect()
        compose.waitForIdle()
        assertEquals(ConnectingState.SEARCHING, state.connectingState)
    }

    /** Rule: Reconnect Sensor drops the link and rescans for the session's strap; START WORKOUT then resumes the same session; a later Reconnect Sensor gets its own 15 s. */
    @Test
    fun reconnectSensorResumesTheSameSession() {
        toWorkout()
        Strap.beat(mine, 148)
        show("80%")
        click("Reconnect Sensor")
        show("Filter: 'HRM-0001'")
        assertNull(viewModel.bleManager.connectedDevice.value)

        Strap.advertise("HRM-0001", mine)
        Strap.acceptConnection(mine)
        click("START WORKOUT")
        Strap.beat(mine, 111)
        // A reading of 111 gives 60%.
        show("60%")
        // The same session 7 resumes, and start was posted only once.
        assertEquals(7, state.sessionId)
        assertEquals(1, servers.requestsTo("/api/session/start").size)

        advance(Duration.ofSeconds(5))
        click("Reconnect Sensor")
        advance(Duration.ofSeconds(14))
        // This is 19 s after the first Reconnect Sensor but 14 s after the second, and the state
        // is still searching, so each reconnect gets its own 15 s.
        assertEquals(ConnectingState.SEARCHING, state.connectingState)
    }
}

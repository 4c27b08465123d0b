/*
 * Checks a workout against the gym server: START WORKOUT opens a session, heart-rate readings are
 * uploaded every 2 s, END WORKOUT leads to SUMMARY, plus the server fallback for the sensor, the
 * mapping of start errors to messages, and the effort and calorie figures. Each test links a
 * simulated strap through Strap on a screen reached from HOME's START. The workout is then driven
 * by strap beats and by advance() on the main looper clock. Requests are read back from
 * FakeServers as JSON bodies. The routes rule registers every answer before the compose rule
 * launches the activity.
 */
package com.alvotro.tablet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvotro.tablet.data.api.ApiService
import com.alvotro.tablet.viewmodel.ConnectingState
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.Screen
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Duration

/**
 * The strap's Bluetooth address, shared by advertise, acceptConnection and beat so they all reach
 * the same simulated device.
 */
private const val ADDRESS = "00:11:22:33:44:55"
private const val HR = "/api/session/hr"
private const val START = "/api/session/start"

@RunWith(AndroidJUnit4::class)
class ServerWorkoutTest {
    @get:Rule(order = 0) val servers = FakeServers()
    @get:Rule(order = 1) val routes = object : ExternalResource() {
        override fun before() = with(servers) {
            serveServerSetup()
            // Session 42 with 100 calories already counted, the reserved user, the sensor name the
            // app looks for, and a calorie multiplier of 1.0.
            on("GET", "/api/session", """{"session":{"id":42,"calories":100},"class":{"className":"Spin","instructor":"Eva",
                "startTime":"2030-01-01T10:00:00"},"equipment":{"id":3,"name":"Bike 1"},"sensor":"HRM-0001",
                "reservedUser":{"id":5,"name":"Ana Ruiz"},"calorieMultiplierMale":1.0}""")
            // The start answer names a male user aged 30 weighing 80, the inputs for effort and
            // calories.
            on("POST", START, """{"sessionId":42,"user":{"id":5,"name":"Ana Ruiz","firstName":"Ana","age":30,
                "gender":"male","weight":80},"sensor":"HRM-0001"}""")
            on("POST", HR, """{"success":true,"count":1}""")
            on("POST", "/api/session/end", """{"duration":30,"avgHR":131,"maxHR":172,"calories":250,"avgEffort":72}""")
            on("GET", "/api/session/history", """{"sessionId":42,"data":[{"t":0,"hr":100},{"t":60,"hr":150}]}""")
            on("POST", "/api/ble", """{"success":true,"status":"connected"}""")
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Powers the adapter and grants the scan and connect permissions before START, so the scan can
     * run. The advertised name matches the session's sensor "HRM-0001". After the GATT link comes
     * up, START WORKOUT is offered.
     */
    private fun connectStrap() {
        Strap.power()
        compose.waitUntil(5_000) { shown("START") }
        compose.onNodeWithText("START").performClick()
        compose.waitForIdle()
        Strap.advertise("HRM-0001", ADDRESS)
        Strap.acceptConnection(ADDRESS)
        compose.waitUntil(5_000) { shown("START WORKOUT") }
    }

    private fun startWorkout() {
        connectStrap()
        compose.onNodeWithText("START WORKOUT").performClick()
        compose.waitUntil(5_000) { shown("END WORKOUT") }
    }

    /**
     * Reads a clone of the body buffer, so the same recorded request can be parsed again later.
     */
    private fun json(request: RecordedRequest) = JSONObject(request.body.clone().readUtf8())

    private fun hrBodies() = servers.requestsTo(HR).map(::json)

    /**
     * Moves the main looper's clock 2 s, then waits for the upload count to reach exactly count.
     */
    private fun uploadAfterTwoSeconds(count: Int) {
        advance(Duration.ofSeconds(2))
        compose.waitUntil(5_000) { servers.requestsTo(HR).size == count }
    }

    /**
     * Every call through this service throws e in the interceptor before any request reaches the
     * server. The base URL exists only to satisfy Retrofit's builder.
     */
    private fun throwingApi(e: IOException) = Retrofit.Builder().baseUrl(servers.gymUrl)
        .client(OkHttpClient.Builder().addInterceptor { throw e }.build())
        .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)

    /** Issue 10 item 9: START WORKOUT opens the session, greets the user, seeds calories and uploads HR every 2 s. */
    @Test
    fun startWorkoutOpensTheSessionAndUploadsHeartRate() {
        // The first name is taken from the start answer, and 100 calories from the session.
        startWorkout()
        compose.onNodeWithText("Ana").assertExists()
        compose.onNodeWithText("100").assertExists()
        assertEquals("Bearer t0k", servers.requestsTo(START).single().getHeader("Authorization"))

        // One beat of 120 bpm shows at once. After 2 s it is uploaded for session 42 as the first
        // data point.
        Strap.beat(ADDRESS, 120)
        compose.onNodeWithText("120").assertExists()
        uploadAfterTwoSeconds(1)
        val body = hrBodies().single()
        assertEquals(42, body.getInt("sessionId"))
        assertEquals(120, body.getJSONArray("data").getJSONObject(0).getInt("hr"))
    }

    /** Issue 10 item 10 and issue 7: END WORKOUT ends the session, SUMMARY shows the server's figures and chart, DONE goes HOME. */
    @Test
    fun endWorkoutShowsTheSummaryAndDoneReturnsHome() {
        // END WORKOUT sends the end request and the history request for session 42.
        startWorkout()
        compose.onNodeWithText("END WORKOUT").performClick()
        compose.waitUntil(5_000) { shown("DONE") }

        assertEquals(42, json(servers.requestsTo("/api/session/end").single()).getInt("sessionId"))
        assertEquals("42", servers.requestsTo("/api/session/history").single().requestUrl!!.queryParameter("sessionId"))
        // Duration 30, average 131, maximum 172, 250 calories and 72% effort come from the end
        // answer. The two history points stand in for "No data available".
        listOf("Ana", "30", "131", "172", "250", "72%").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("No data available").assertDoesNotExist()

        compose.onNodeWithText("DONE").performClick()
        compose.waitUntil(5_000) { shown("START") }
        // DONE clears the session ID and the calorie count.
        assertNull(vm.uiState.value.sessionId)
        assertEquals(0, vm.uiState.value.calories)
    }

    /** Issue 10 item 11: useServerFallback posts "connect"; success shows "Server" on WORKOUT until that workout is DONE, failures end FAILED, no token leaves SERVER_FALLBACK. */
    @Test
    fun serverFallbackFollowsTheServersAnswer() {
        // Three failures: an answer with success false, a 500, and an unparsable body. Each adds
        // one /api/ble request and ends in FAILED.
        connectStrap()
        val ble = "/api/ble"
        listOf(
            """{"success":false}""" to 200, """{"error":"down"}""" to 500, "not json" to 200
        ).forEachIndexed { i, (body, code) ->
            servers.on("POST", ble, body, code)
            vm.useServerFallback()
            compose.waitUntil(5_000) {
                servers.requestsTo(ble).size == i + 1 && vm.uiState.value.connectingState == ConnectingState.FAILED
            }
        }
        // Without a token no request is sent, the count stays at 3, and the state is left at
        // SERVER_FALLBACK.
        vm.token = null
        vm.useServerFallback()
        compose.waitForIdle()
        assertEquals(ConnectingState.SERVER_FALLBACK, vm.uiState.value.connectingState)
        assertEquals(3, servers.requestsTo(ble).size)

        vm.token = "t0k"
        servers.on("POST", ble, """{"success":true,"status":"connected"}""")
        vm.useServerFallback()
        compose.waitUntil(5_000) { vm.uiState.value.connectingState == ConnectingState.CONNECTED }
        // The successful request's body has action "connect".
        assertEquals("connect", json(servers.requestsTo(ble).last()).getString("action"))
        compose.onNodeWithText("START WORKOUT").performClick()
        compose.waitUntil(5_000) { shown("Server") }
        compose.onNodeWithText("END WORKOUT").performClick()
        compose.waitUntil(5_000) { shown("DONE") }
        compose.onNodeWithText("DONE").performClick()
        // A new workout over the strap no longer shows the "Server" label.
        startWorkout()
        compose.onNodeWithText("Server").assertDoesNotExist()
    }

    /** Issue 10 rule: start failures (HTTP codes, network, timeout) map to their messages, shown on CONNECTING, and stay off WORKOUT. */
    @Test
    fun startErrorsMapToTheirMessages() {
        // The same START WORKOUT button is pressed again each round, because a failed start keeps
        // the CONNECTING screen.
        connectStrap()
        listOf(
            Triple(401, "{}", "Session expired. Please reconfigure in Settings."),
            Triple(404, """{"error":"no reservation"}""", "No reservation found for this spot. Please check with staff."),
            Triple(404, """{"error":"equipment"}""", "Equipment not found. Please reconfigure in Settings."),
            Triple(400, """{"error":"no active class"}""", "No active class right now. Please wait for class to start."),
            Triple(409, "{}", "A session is already active on this equipment."),
            Triple(500, "{}", "Server error. Please try again or contact staff.")
        ).forEachIndexed { i, (code, body, message) ->
            servers.on("POST", START, body, code)
            // Each round waits for one more start request and for the error to match that status
            // and body, so 404 is told apart by its error text.
            compose.onNodeWithText("START WORKOUT").performClick()
            compose.waitUntil(5_000) { servers.requestsTo(START).size == i + 1 && vm.uiState.value.error == message }
            compose.onNodeWithText(message).assertExists()
        }
        listOf(
            UnknownHostException() to "Network error. Check your connection.",
            SocketTimeoutException() to "Server timeout. Please try again."
        ).forEach { (e, message) ->
            vm.apiService = throwingApi(e)
            compose.onNodeWithText("START WORKOUT").performClick()
            compose.waitUntil(5_000) { vm.uiState.value.error == message }
        }
        // After every failure the screen is still CONNECTING and loading has ended.
        assertEquals(Screen.CONNECTING, vm.uiState.value.screen)
        assertEquals(false, vm.uiState.value.isLoading)
    }

    /** Issue 10 rule: points of an upload that throws go back before the readings taken meanwhile. */
    @Test
    fun failedUploadPutsItsPointsBackFirst() {
        startWorkout()
        // An unparsable answer makes the upload throw after the request has been sent.
        servers.on("POST", HR, "not json")
        Strap.beat(ADDRESS, 100)
        advance(Duration.ofSeconds(2))
        Strap.beat(ADDRESS, 110)
        // One failed upload has been made while 110 arrived during it, and the buffer now holds
        // both points.
        compose.waitUntil(5_000) { servers.requestsTo(HR).size == 1 && vm.hrBuffer.size == 2 }

        servers.on("POST", HR, """{"success":true,"count":2}""")
        // The next upload sends 100 before 110.
        uploadAfterTwoSeconds(2)
        val data = hrBodies().last().getJSONArray("data")
        assertEquals(listOf(100, 110), List(data.length()) { data.getJSONObject(it).getInt("hr") })
    }

    /** Issue 10 rule: effort is HR over the age's maximum, capped at 100; calories add the per-minute formula times the multiplier, never dropping. */
    @Test
    @Config(instrumentedPackages = ["com.alvotro.tablet.viewmodel"])
    fun effortAndCaloriesFollowTheReadings() {
        // The start answer gives age 30, and the session starts at 100 calories.
        startWorkout()
        // At 148 bpm effort shows 80%, and calories are still 100 because no time has passed.
        Strap.beat(ADDRESS, 148)
        compose.onNodeWithText("80%").assertExists()
        compose.onNodeWithText("100").assertExists()

        // After 60 s at 120 bpm calories rise from 100 to 110.
        advance(Duration.ofSeconds(60))
        Strap.beat(ADDRESS, 120)
        compose.onNodeWithText("110").assertExists()

        advance(Duration.ofSeconds(60))
        // A low reading another 60 s later leaves 110 unchanged. 250 bpm caps effort at 100%.
        Strap.beat(ADDRESS, 40)
        compose.onNodeWithText("110").assertExists()
        Strap.beat(ADDRESS, 250)
        compose.onNodeWithText("100%").assertExists()
    }
}

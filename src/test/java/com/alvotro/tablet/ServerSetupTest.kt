/*
 * Drives MainActivity under Robolectric against FakeServers to check how the tablet gets, stores
 * and uses its server settings: the first start from the admin server, the PIN-guarded settings
 * screen with CONNECT, FETCH and reset, HOME's session polling, Debug Info and the scheduled admin
 * refresh. The rules run outer to inner. FakeServers starts and empties the stores, the watcher
 * then registers the admin and session answers, and only after that is the activity launched, so
 * the app's first start already finds them. Tests swap answers with on() partway through and move
 * the main looper's clock with advance(). They read state through the activity's view model and a
 * fresh SettingsRepository.
 */
package com.alvotro.tablet

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvotro.tablet.data.repository.SettingsRepository
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.Screen
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * The landscape 1280x800 dp qualifiers fix the window size, so settings fields below the fold need
 * performScrollTo before a click.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class ServerSetupTest {
    @get:Rule(order = 0) val servers = FakeServers()
    /**
     * starting() runs before the inner compose rule launches the activity, so these answers are in
     * place for the app's first requests.
     */
    @get:Rule(order = 1) val routes = object : TestWatcher() {
        override fun starting(description: Description) {
            // The 404 test registers nothing, so the admin request for device "unknown" gets
            // FakeServers' default 404.
            if (description.methodName == "adminNotFoundLeavesTheDeviceUnconfiguredOnHome") return
            servers.serveServerSetup()
            // The running class starts today at 18:30 with a +01:00 offset, and HOME is expected
            // to show "18:30". "Later" is the next class and carries no instructor.
            answerSession(cls("Spin", "${LocalDate.now()}T18:30:00+01:00", "Ana"), cls("Later", "${LocalDate.now()}T20:00:00Z"), "Maria")
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Handlers added to this logger receive OkHttp's log records, which lets the first test check
     * what reached the log.
     */
    private val okHttpLogger = Logger.getLogger(OkHttpClient::class.java.name)
    /**
     * A CopyOnWriteArrayList is used because records may be published from OkHttp's threads while
     * the test thread reads the list.
     */
    private val okHttpLog = CopyOnWriteArrayList<String>().also { lines ->
        okHttpLogger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { lines += record.message }
            override fun flush() {}
            override fun close() {}
        })
    }

    /**
     * Looked up on each access from the activity's ViewModelStore, so it is the same instance the
     * screens use.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    /**
     * A new repository over the application each time, reading whatever the app has stored so far.
     */
    private val repo get() = SettingsRepository(app)
    private val serverLabel get() = servers.gymUrl.removePrefix("http://").trimEnd('/')

    /**
     * Builds one class object as JSON. With a null instructor the key is left out, so cls("Spin",
     * t) gives {"className":"Spin","startTime":t}.
     */
    private fun cls(name: String, start: String, instructor: String? = null) =
        """{"className":"$name","startTime":"$start"${instructor?.let { ",\"instructor\":\"$it\"" } ?: ""}}"""

    /**
     * A null argument interpolates as the JSON literal null, so answerSession() answers with no
     * class, no next class and no reserved user. A user name becomes {"id":5,"name":...}.
     */
    private fun answerSession(cls: String? = null, next: String? = null, user: String? = null) = servers.on("GET", "/api/session",
        """{"class":$cls,"nextClass":$next,"equipment":{"id":1,"name":"Bike 1"},"sensor":"HRM-0001",
        "reservedUser":${user?.let { "{\"id\":5,\"name\":\"$it\"}" }}}""")

    /**
     * Replaces the admin answer for device "unknown" with the setup from serveServerSetup, varying
     * only the screen ID, refresh period and screen name. code lets a 500 carry the same body.
     */
    private fun answerAdmin(screenId: String = "s1", period: String = "day", name: String = "Bike 1", code: Int = 200) =
        servers.on("GET", "/server/1/unknown", """{"localUrl":"${servers.gymUrl}","screenName":"$name","settings":{
        "adminUrl":"${servers.adminUrl}","refreshPeriod":"$period","devicePassword":"pw1","screenId":"$screenId",
        "bluetoothDevice":"HRM-0001","pin":"1234","gymId":"1","isLocalMode":false}}""", code)

    /**
     * True once at least one node shows the text. With substring set, a node whose text merely
     * contains it also counts.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test if the text has not appeared within 5 s of wall time.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5_000) { shown(text, substring) }

    private fun count(path: String) = servers.requestsTo(path).size

    /**
     * Each poll idles the main looper without moving its clock, so work that is already due runs
     * while the condition is being waited on.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(5_000) { advance(Duration.ZERO); condition() }

    /**
     * Waits for at least n requests, lets the UI settle, then requires exactly n, so a surplus
     * request fails the test instead of passing. For example, waitForCount(admin, 2) fails if a
     * third refresh has already fired.
     */
    private fun waitForCount(path: String, n: Int) {
        waitUntil { count(path) >= n }
        compose.waitForIdle()
        assertEquals(n, count(path))
    }

    /**
     * Finds an editable field by its current content, e.g. field("s1") is the screen ID field and
     * field("1") the gym ID field after the first start.
     */
    private fun field(value: String) = compose.onNode(hasSetTextAction() and hasText(value))

    /**
     * "Spin" means HOME has the session. A non-empty lastSettingsUpdate means the admin settings
     * have been applied.
     */
    private fun started() {
        waitFor("Spin")
        waitUntil { vm.uiState.value.lastSettingsUpdate.isNotEmpty() }
    }

    /**
     * The PIN dialog's input is taken as the first node that accepts text. The default is the PIN
     * served by serveServerSetup.
     */
    private fun openSettings(pin: String = "1234") {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
    }

    /**
     * Scrolls the node into view first, because a click on a node outside the window would miss.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun connect() = click("CONNECT")

    /** Job 1: a first start takes its settings from the admin server, stores them, logs in and refreshes. */
    @Test
    fun firstStartConfiguresFromAdminAndLogsIn() {
        // Waits for the first start to finish before checking what it stored and sent.
        started()
        compose.onNodeWithText("Bike 1").assertExists()
        // The login body holds exactly the admin's screen ID and device password.
        assertEquals("""{"screenId":"s1","password":"pw1"}""", servers.requestsTo("/api/auth/login").single().body.readUtf8())
        // The session poll carries the token from the login answer.
        assertEquals("Bearer t0k", servers.requestsTo("/api/session").last().getHeader("Authorization"))
        // The login URL is logged, while neither the password nor the token appears in any logged
        // line.
        assertTrue(okHttpLog.any { "/api/auth/login" in it } && okHttpLog.none { "pw1" in it || "t0k" in it })
        // The repository getters are called inside runBlocking. The expected list below follows
        // the getters' order one for one.
        runBlocking {
            assertEquals(
                listOf("1234", "1", "s1", "pw1", "day", "HRM-0001", servers.adminUrl, servers.gymUrl, "Bike 1", "t0k"),
                with(repo) { listOf(getPin(), getGymId(), getScreenId(), getDevicePassword(), getRefreshPeriod(),
                    getLocalBluetoothDevice(), getAdminUrl(), getServerUrl(), getEquipmentName(), getToken()) }
            )
            assertFalse(repo.getIsLocalMode())
            assertTrue(repo.isConfigured())
            assertEquals(vm.uiState.value.lastSettingsUpdate, repo.getLastSettingsUpdate())
        }
        // The timestamp has the form yyyy-MM-dd HH:mm:ss.
        assertTrue(vm.uiState.value.lastSettingsUpdate.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
    }

    /** Job 1: a 404 from the admin server leaves the device unconfigured on HOME. */
    @Test
    fun adminNotFoundLeavesTheDeviceUnconfiguredOnHome() {
        // Requires exactly one admin request, so a 404 is not retried while the wait lasts.
        waitForCount("/server/1/unknown", 1)
        compose.onNodeWithText("No class scheduled").assertExists()
        assertFalse(vm.uiState.value.isConfigured)
        // Without settings no login is attempted, and nothing is stored.
        assertEquals(0, count("/api/auth/login"))
        runBlocking { assertEquals(null, repo.getPin()) }
        assertEquals("", vm.uiState.value.lastSettingsUpdate)
    }

    /** Job 2: the gear on HOME and WORKOUT asks for the stored PIN, the admin's after a first start; a wrong one keeps the dialog with its error. */
    @Test
    fun gearOpensSettingsOnlyWithTheStoredPin() {
        started()
        // 9999 is not the stored 1234, so the dialog must stay open with its error.
        openSettings("9999")
        compose.onNodeWithText("Incorrect PIN").assertExists()
        compose.onNodeWithText("Enter Settings PIN").assertExists()
        // Replaces the wrong PIN in the same field and retries in the same dialog.
        compose.onNode(hasSetTextAction()).performTextReplacement("1234")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Settings").assertExists()
        // Moves straight to WORKOUT without a strap, to check that the gear there also asks for
        // the PIN.
        vm.navigateTo(Screen.WORKOUT)
        compose.onNodeWithText("Effort").assertExists()
        openSettings()
        compose.onNodeWithText("Settings").assertExists()
    }

    /** Job 3: CONNECT after a first start keeps the admin's PIN, stores the server fields, logs in with them and goes HOME. */
    @Test
    fun connectStoresServerSettingsAndLogsIn() {
        started()
        openSettings()
        // After a first start from the admin server the settings screen offers no PIN field, so
        // the admin's PIN stays.
        compose.onNodeWithText("PIN (4 digits)").assertDoesNotExist()
        // The new login answer returns token t2, which the polling below must switch to.
        servers.on("POST", "/api/auth/login", """{"token":"t2","screenId":"s2","equipmentName":"Bike 2"}""")
        // Typed as "S2", while the login body checked below carries "s2".
        field("s1").performTextReplacement("S2")
        // The password field is found by its Password semantics, because its text is masked and
        // cannot be matched.
        compose.onNode(hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextReplacement("pw2")
        click("Hour")
        connect()
        // Waits until a session poll uses the new token, which shows the login went through.
        waitUntil { servers.requestsTo("/api/session").any { it.getHeader("Authorization") == "Bearer t2" } }
        assertEquals("""{"screenId":"s2","password":"pw2"}""", servers.requestsTo("/api/auth/login").last().body.readUtf8())
        // Checks that HOME is shown again with a fresh settings timestamp.
        started()
        runBlocking {
            assertEquals(listOf("1234", "s2", "pw2", "hour", "t2"),
                with(repo) { listOf(getPin(), getScreenId(), getDevicePassword(), getRefreshPeriod(), getToken()) })
        }
        openSettings()
        compose.onNodeWithText("Settings").assertExists()
    }

    /** Job 3: CONNECT's errors for missing server fields and a refused login. */
    @Test
    fun connectShowsItsErrors() {
        started()
        openSettings()
        // Empties the server URL field, which triggers the missing-field error.
        field(servers.gymUrl).performTextClearance()
        connect()
        waitFor("Server URL and Screen ID required")
        // field("") is the server URL field just cleared.
        field("").performTextInput(servers.gymUrl)
        // The login is answered with 401 so that CONNECT fails with the URL present.
        servers.on("POST", "/api/auth/login", "{}", 401)
        connect()
        waitFor("Login failed")
        // After a refused login the app stays on Settings.
        compose.onNodeWithText("Settings").assertExists()
    }

    /** Job 4: FETCH fills the server URL for the gym ID, stripped; a failure shows its error; no gym ID does nothing. */
    @Test
    fun fetchFillsTheServerUrlFromTheAdminServer() {
        started()
        openSettings()
        servers.on("GET", "/server/7", " \"http://127.0.0.1:1/x/\" \n")
        field("1").performTextReplacement("7")
        click("FETCH")
        waitFor("http://127.0.0.1:1/x/")
        // No answer is registered for gym 8, so FETCH gets the default 404.
        field("7").performTextReplacement("8")
        click("FETCH")
        waitFor("Failed to fetch server URL")
        field("8").performTextClearance()
        // FETCH with an empty gym ID must add no request to the queue.
        val before = servers.requests.size
        click("FETCH")
        compose.waitForIdle()
        assertEquals(before, servers.requests.size)
    }

    /** Job 5: the reset icon reloads the settings from the admin server; a failure restores the state it had, and a later success clears its error. */
    @Test
    fun resetReloadsSettingsAndRestoresThemOnFailure() {
        started()
        openSettings()
        // The reset must show s9 on screen and also store s9 and Bike 9.
        answerAdmin(screenId = "s9", name = "Bike 9")
        compose.onNodeWithContentDescription("Reset from server").performClick()
        waitFor("s9")
        waitUntil { runBlocking { listOf(repo.getScreenId(), repo.getEquipmentName()) } == listOf("s9", "Bike 9") }
        // An unsaved edit that a failed reset must keep.
        field("s9").performTextReplacement("x1")
        answerAdmin(code = 500)
        compose.onNodeWithContentDescription("Reset from server").performClick()
        waitFor("Failed to fetch settings")
        // After a failed reset both the edited screen ID and the gym ID are still in their fields.
        field("x1").assertExists()
        field("1").assertExists()
        // A later successful reset replaces x1 and removes the earlier error.
        answerAdmin(screenId = "s9")
        compose.onNodeWithContentDescription("Reset from server").performClick()
        waitFor("s9")
        compose.onNodeWithText("Failed to fetch settings").assertDoesNotExist()
    }

    /** Job 6: HOME shows the running class, user and server status, polls every 5 s and on Refresh, and stops off HOME. */
    @Test
    fun homeShowsTheRunningClassAndPollsWhileShown() {
        started()
        // The running class's time, instructor, the reserved user's greeting, START and the server
        // label must all be on HOME.
        listOf("Bike 1", "18:30", "with Ana", "Welcome back,", "Maria", "START", serverLabel).forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The next class is not shown while a class is running.
        compose.onNodeWithText("Later").assertDoesNotExist()
        assertTrue(vm.uiState.value.serverConnected)
        // The status line shows the stored yyyy-MM-dd HH:mm:ss time re-rendered as ddMMM HH:mm:ss
        // after "| ". Locale.US fixes the month abbreviation.
        val updated = LocalDateTime.parse(vm.uiState.value.lastSettingsUpdate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        compose.onNodeWithText("| " + updated.format(DateTimeFormatter.ofPattern("ddMMM HH:mm:ss", Locale.US))).assertExists()
        // n counts the polls made so far. Advancing 5 s adds one, Refresh adds another, giving n +
        // 2.
        val n = count("/api/session")
        advance(Duration.ofSeconds(5))
        waitForCount("/api/session", n + 1)
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitForCount("/api/session", n + 2)
        // Opening Settings leaves HOME, and 15 s later no further poll has been made.
        openSettings()
        advance(Duration.ofSeconds(15))
        compose.waitForIdle()
        assertEquals(n + 2, count("/api/session"))
    }

    /** Rules of job 6: without a running class HOME shows the next one, dated today / Tomorrow / yyyy-MM-dd. */
    @Test
    fun homeFallsBackToTheNextClassAndDatesIt() {
        started()
        // Tomorrow at 09:00 UTC is expected to read "Tomorrow 09:00", and without a reserved user
        // the screen shows "No reservation" with no START.
        answerSession(next = cls("Yoga", "${LocalDate.now().plusDays(1)}T09:00:00Z", "Ben"))
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Yoga")
        listOf("Tomorrow 09:00", "with Ben", "No reservation").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("START").assertDoesNotExist()
        // A class far off shows its date as yyyy-MM-dd HH:mm, and with no instructor no "with"
        // text appears.
        answerSession(next = cls("Pilates", "2030-01-02T07:15:00+02:00"))
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Pilates")
        compose.onNodeWithText("2030-01-02 07:15").assertExists()
        compose.onNodeWithText("with", substring = true).assertDoesNotExist()
        // With neither class, HOME shows "No class scheduled" and drops the reservation line.
        answerSession()
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor("No class scheduled")
        compose.onNodeWithText("No reservation").assertDoesNotExist()
    }

    /** Job 7: the server label opens Debug Info; Save applies changed admin settings and logs in again, else "NO CHANGES". */
    @Test
    fun debugInfoSaveAppliesAdminChanges() {
        started()
        // The server label on HOME is clickable and opens Debug Info.
        compose.onNodeWithText(serverLabel).performClick()
        compose.onNodeWithText("Debug Info").assertExists()
        // The admin answer is unchanged, so Save reports NO CHANGES and the login count stays at
        // the first start's single request.
        compose.onNodeWithText("Save").performClick()
        waitFor("NO CHANGES", substring = true)
        assertEquals(1, count("/api/auth/login"))
        // A changed screen ID makes Save log in again with s3 and the same password, then store
        // s3.
        answerAdmin(screenId = "s3")
        compose.onNodeWithText("Save").performClick()
        waitFor("RELOGIN OK", substring = true)
        compose.onNodeWithText("ScreenId: s3").assertExists()
        assertEquals("""{"screenId":"s3","password":"pw1"}""", servers.requestsTo("/api/auth/login").last().body.readUtf8())
        runBlocking { assertEquals("s3", repo.getScreenId()) }
    }

    /** Job 8: the refresh period runs the admin refresh once a day or once an hour, and never for "never". */
    @Test
    fun refreshPeriodSchedulesTheAdminRefresh() {
        // The first start already made admin request 1, and the day period counts from there.
        started()
        openSettings()
        val admin = "/server/1/unknown"
        // At 23 h no new request has been made. The second one is due at 24 h.
        advance(Duration.ofHours(23))
        waitForCount(admin, 1)
        advance(Duration.ofHours(1))
        waitForCount(admin, 2)
        // After Never, two days pass without a request.
        click("Never")
        advance(Duration.ofDays(2))
        waitForCount(admin, 2)
        // Each hourly refresh fetches settings that also say "hour", so the schedule stays hourly.
        answerAdmin(period = "hour")
        click("Hour")
        // Requests 3 and 4 come one hour apart.
        advance(Duration.ofHours(1))
        waitForCount(admin, 3)
        advance(Duration.ofHours(1))
        waitForCount(admin, 4)
    }
}

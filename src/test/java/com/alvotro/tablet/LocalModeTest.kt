/*
 * Tests local mode, where settings and profiles live in SettingsRepository and ProfileRepository.
 * MainActivity is launched by ActivityScenario under an empty compose rule. That lets a test seed
 * settings first and relaunch the activity to mimic a restart while the stored data stays. The
 * tests cover turning on local mode through the PIN-guarded settings, profile management, a full
 * local workout on Robolectric's clock, and the repository's JSON handling.
 */
package com.alvotro.tablet

import android.os.SystemClock
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alvotro.tablet.data.repository.Profile
import com.alvotro.tablet.data.repository.ProfileRepository
import com.alvotro.tablet.data.repository.SettingsRepository
import com.alvotro.tablet.data.repository.getProfileDataStore
import com.alvotro.tablet.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.time.Duration

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class LocalModeTest {
    @get:Rule(order = 0) val servers = FakeServers()
    /**
     * No activity is tied to this rule; start() launches it.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var viewModel: MainViewModel

    @After
    fun close() {
        // Closes whatever activity the test left open.
        scenario?.close()
    }

    private fun start() {
        // Closing the previous activity before launching a new one makes the second launch start
        // from stored data only.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
            .onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
    }

    private fun startLocal(strap: String = "") {
        // These are written before launch so the activity reads them: PIN 1234, local mode on, and
        // the given strap name, which is empty by default.
        runBlocking { SettingsRepository(app).run { setPin("1234"); setIsLocalMode(true); setLocalBluetoothDevice(strap) } }
        start()
        compose.waitUntilExactlyOneExists(hasText("Ready to workout"), 5_000)
    }

    private fun openSettings(pin: String) {
        compose.onNodeWithContentDescription("Settings").performClick()
        // The dialog's only text field takes the PIN.
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        compose.onNodeWithText("OK").performClick()
    }

    private fun addProfile(name: String) {
        // The empty text field is the new-name input.
        compose.onNode(hasSetTextAction() and hasText("")).performTextInput(name)
        compose.onNodeWithText("ADD").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText(name), 5_000)
    }

    /**
     * A profile counts as selected when its row has a child with selected semantics.
     */
    private fun waitSelected(name: String) = compose.waitUntilExactlyOneExists(hasText(name) and hasAnyChild(isSelected()), 5_000)

    /** Job 1: SETTINGS → Local Mode, strap → SAVE gives the local HOME, whose START looks for that strap; a restarted app loads it again. */
    @Test
    fun localSetupComesBackAfterRestart() {
        servers.serveServerSetup()
        start()
        // Waits until the server settings have been applied, so the form shows their strap name
        // before it is edited.
        compose.waitUntil(5_000) { compose.waitForIdle(); viewModel.uiState.value.lastSettingsUpdate.isNotEmpty() }
        openSettings("1234")
        compose.onNodeWithText("Local Mode").performClick()
        // The strap field holds HRM-0001 from the server setup.
        compose.onNode(hasSetTextAction() and hasText("HRM-0001")).performTextReplacement("HRM-0042")
        compose.onNodeWithText("SAVE").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("Ready to workout"), 5_000)
        compose.onNodeWithText("Select Profile").assertExists()
        Strap.power()
        compose.onNodeWithText("START").performClick()
        // START's filter uses the saved strap.
        compose.onNodeWithText("Filter: 'HRM-0042'").assertExists()

        start()
        compose.waitUntilExactlyOneExists(hasText("Ready to workout"), 5_000)
        // One request across both launches: the relaunched app, now in local mode, did not ask the
        // server again.
        assertEquals(1, servers.requestsTo("/server/1/unknown").size)
        openSettings("1234")
        compose.onNodeWithText("HRM-0042").assertExists()
    }

    /** Job 2: add, edit, select and delete profiles; the first is selected by itself, deleting the selected one selects the first left. */
    @Test
    fun profilesAreManagedAndTheSelectedOneGreetsOnHome() {
        startLocal()
        compose.onNodeWithText("Select Profile").performClick()
        addProfile("Ana")
        // The first profile is selected without a tap.
        waitSelected("Ana")
        addProfile("Ben")
        addProfile("Cid")
        // Index 2 is the third EDIT button, which belongs to Cid.
        compose.onAllNodesWithText("EDIT")[2].performClick()
        compose.onNode(hasSetTextAction() and hasText("Cid")).performTextReplacement("Cyd")
        compose.onNodeWithText("SAVE").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("Cyd"), 5_000)
        // Three DELETE buttons show that the edit replaced Cid rather than adding a profile.
        compose.onAllNodesWithText("DELETE").assertCountEquals(3)
        compose.onNodeWithText("Ben").performClick()
        waitSelected("Ben")

        compose.onNodeWithText("BACK").performScrollTo().performClick()
        // Back on HOME, the selected Ben appears in two nodes, along with the greeting.
        compose.onAllNodesWithText("Ben").assertCountEquals(2)
        compose.onNodeWithText("Welcome back,").assertExists()

        compose.onNodeWithContentDescription("Profile").performClick()
        // Index 1 is Ben, the selected profile, in the order Ana, Ben, Cyd.
        compose.onAllNodesWithText("DELETE")[1].performClick()
        compose.waitUntilDoesNotExist(hasText("Ben"), 5_000)
        // Ana, the first profile left, becomes selected.
        waitSelected("Ana")
        compose.onNodeWithText("BACK").performScrollTo().performClick()
        compose.onAllNodesWithText("Ana").assertCountEquals(2)
    }

    /** Job 3: the stored strap connects; a negative-id local session counts with the selected profile's age, weight and gender from the start; SUMMARY of its readings; DONE. */
    @Test
    @Config(instrumentedPackages = ["com.alvotro.tablet.viewmodel"])
    fun localWorkoutFollowsTheSelectedProfile() {
        // A fixed start time keeps the session figures repeatable. The @Config above instruments
        // the viewmodel package, so its time reads follow Robolectric's clock and advance.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000)
        // Stored before launch so the app finds the profile as soon as it opens.
        runBlocking { ProfileRepository(app).addProfile(Profile("p1", "Ana", 60, 165, 60, "female")) }
        Strap.power()
        startLocal("HRM-0001")
        compose.onNodeWithText("START").performClick()
        Strap.advertise("HRM-0001", STRAP)
        Strap.acceptConnection(STRAP)
        compose.onNodeWithText("START WORKOUT").performClick()
        // Local sessions take negative ids.
        assertTrue(viewModel.uiState.value.sessionId!! < 0)
        compose.onNodeWithText("Ana").assertExists()

        Strap.beat(STRAP, 150)
        // 150 s pass between the two readings.
        advance(Duration.ofSeconds(150))
        Strap.beat(STRAP, 123)
        // For this profile, 123 gives 75%, and calories have reached 9.
        compose.onNodeWithText("75%").assertExists()
        compose.onNodeWithText("9").assertExists()

        compose.onNodeWithText("END WORKOUT").performClick()
        compose.onNodeWithText("Minutes").assertExists()
        // About 150 s shows as 2 minutes. The average HR is (150 + 123) / 2 = 136.5, shown as 136.
        // The maximum is 150, calories 9 and average effort 83%.
        listOf("2", "136", "150", "9", "83%").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("DONE").performClick()
        // DONE returns to the local HOME.
        compose.onNodeWithText("Ready to workout").assertExists()
    }

    /** Rules: ProfileRepository's JSON round-trip, an empty list from bad JSON, and a bad entry that costs no other on the next add. */
    @Test
    fun profilesRoundTripThroughJsonAndBadJsonLosesNoGoodProfile() = runBlocking {
        val profile = Profile("p1", "Ana", 40, 165, 60, "female")
        ProfileRepository(app).addProfile(profile)
        // A profile written by one repository instance and read back by another is equal to the
        // original.
        assertEquals(listOf(profile), ProfileRepository(app).getProfiles())

        app.getProfileDataStore().edit { it[stringPreferencesKey("profiles_json")] = "[{\"id\":" }
        // Truncated JSON yields an empty list instead of an error.
        assertEquals(emptyList<Profile>(), ProfileRepository(app).getProfiles())

        // One valid profile is stored beside an entry that has only an id.
        app.getProfileDataStore().edit { it[stringPreferencesKey("profiles_json")] = "[${profile.toJson()},{\"id\":\"p2\"}]" }
        val ben = Profile("p3", "Ben", 30, 180, 80, "male")
        ProfileRepository(app).addProfile(ben)
        // The next add keeps the valid profile and the new one, and the bad entry is gone.
        assertEquals(listOf(profile, ben), ProfileRepository(app).getProfiles())
    }

    private companion object {
        /**
         * Address of the HRM-0001 strap in the workout test.
         */
        const val STRAP = "00:11:22:33:44:55"
    }
}

/*
 * Checks that MainActivity, launched after FakeServers, starts on HOME showing "No class
 * scheduled" and a footer text containing "| unknown".
 */
package com.alvotro.tablet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule(order = 0) val servers = FakeServers()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeWithTheDeviceIdAtTheBottom() {
        compose.onNodeWithText("No class scheduled").assertExists()
        // substring = true matches the device ID inside a longer footer line.
        compose.onNodeWithText("| unknown", substring = true).assertExists()
    }
}

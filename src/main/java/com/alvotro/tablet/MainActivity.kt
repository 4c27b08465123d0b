/*
 * Starts the app: the activity gets a MainViewModel, asks for the Bluetooth or location
 * permissions that match the Android version, and hands the view model to AppContent inside
 * BodyformTheme. AppContent collects the view model's uiState and draws one screen for each Screen
 * value, so moving between screens happens only when the view model changes uiState.screen. It
 * also keeps local PIN dialog state. Settings buttons open the dialog, and verifyPin decides
 * whether goToSettings is called or the dialog shows an error.
 */
package com.alvotro.tablet

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider

import com.alvotro.tablet.ui.components.PinDialog
import com.alvotro.tablet.ui.screens.ConnectingScreen
import com.alvotro.tablet.ui.screens.HomeScreen
import com.alvotro.tablet.ui.screens.ProfileScreen
import com.alvotro.tablet.ui.screens.SettingsScreen
import com.alvotro.tablet.ui.screens.SummaryScreen
import com.alvotro.tablet.ui.screens.WorkoutScreen
import com.alvotro.tablet.ui.theme.BodyformTheme
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.Screen

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider scoped to this activity returns the same MainViewModel across
        // configuration changes such as rotation, so uiState is not lost.
        val viewModel = ViewModelProvider(this)[MainViewModel::class.java]

        // Scanning and connecting to the strap need these at run time
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Below Android 12 the scan and connect permissions don't exist, and BLE scanning
            // needs fine location instead.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // The whole set is requested when any one is missing, and the UI below is set up whatever
        // the answer is.
        if (permissions.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            requestPermissions(permissions, 1)
        }

        setContent {
            BodyformTheme {
                AppContent(viewModel)
            }
        }
    }
}

@Composable
fun AppContent(viewModel: MainViewModel) {
    val uiState by viewModel.uiState.collectAsState()

    // These flags survive recomposition through remember but are reset if the activity is
    // recreated.
    var showPinDialog by remember { mutableStateOf(false) }
    var pinError by remember { mutableStateOf(false) }

    // Los ajustes solo se abren tras verificar el PIN
    val onSettingsClick: () -> Unit = remember { { showPinDialog = true } }

    if (showPinDialog) {
        // Keyed on viewModel, so the lambda is rebuilt only when a different view model is passed
        // in.
        val onPinSubmit = remember(viewModel) {
            { pin: String ->
                if (viewModel.verifyPin(pin)) {
                    showPinDialog = false
                    pinError = false
                    viewModel.goToSettings()
                } else {
                    // A wrong PIN keeps the dialog open with its error shown until a correct PIN
                    // or a dismiss.
                    pinError = true
                }
            }
        }
        // Clearing pinError here means the next opening of the dialog starts without an error.
        val onPinDismiss = remember {
            { showPinDialog = false; pinError = false }
        }
        PinDialog(
            onPinEntered = onPinSubmit,
            onDismiss = onPinDismiss,
            isError = pinError
        )
    }

    when (uiState.screen) {
        // Only HOME and WORKOUT get the settings callback, and PROFILE gets a back action that
        // returns to HOME.
        Screen.HOME       -> HomeScreen(uiState, viewModel, onSettingsClick)
        Screen.WORKOUT    -> WorkoutScreen(uiState, viewModel, onSettingsClick)
        Screen.SUMMARY    -> SummaryScreen(uiState, viewModel)
        Screen.PROFILE    -> ProfileScreen(uiState, viewModel, { viewModel.goToHome() })
        Screen.CONNECTING -> ConnectingScreen(uiState, viewModel)
        Screen.SETTINGS   -> SettingsScreen(uiState, viewModel)
    }
}

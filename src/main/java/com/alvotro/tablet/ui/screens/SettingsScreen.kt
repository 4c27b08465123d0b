/*
 * Renders the tablet's settings form and sends every edit to MainViewModel. Almost every field
 * reads its value from UiState and reports changes through a matching viewModel update call, so
 * what the screen shows only changes after the view model publishes a new UiState. The one
 * exception is SpareDeviceSection, which keeps a pending tablet choice and the dropdown's open
 * flag in local Compose state until the user presses apply. The isLoading flag drives the header
 * text, the spinners on both buttons and the disabled reset icon. The private helpers ModeToggle,
 * SpareDeviceSection, InfoRow and RefreshPeriodSelector get their values and callbacks from
 * SettingsScreen and do not call the view model themselves.
 */
package com.alvotro.tablet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.alvotro.tablet.data.SpareDevices
import com.alvotro.tablet.ui.components.SectionHeader
import com.alvotro.tablet.ui.components.InputField
import com.alvotro.tablet.ui.components.PrimaryButton
import com.alvotro.tablet.ui.theme.BackgroundDark
import com.alvotro.tablet.ui.theme.BrandGold
import com.alvotro.tablet.ui.theme.StatusRed
import com.alvotro.tablet.ui.theme.SurfaceDark
import com.alvotro.tablet.ui.theme.TextPrimary
import com.alvotro.tablet.ui.theme.TextSecondary
import com.alvotro.tablet.ui.theme.TextSubtle
import com.alvotro.tablet.ui.theme.rememberDimensions
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.UiState

/**
 * The form itself is stateless: each control gets its current value from uiState and a lambda that
 * forwards the user's input to the view model, which must emit an updated uiState for the change
 * to appear on screen.
 */
@Composable
fun SettingsScreen(
    uiState: UiState,
    viewModel: MainViewModel
) {
    // dims supplies the spacing, font sizes and screen width used throughout, so every size on
    // this screen follows rememberDimensions rather than fixed dp values, apart from the reset
    // icon's spinner.
    val dims = rememberDimensions()
    val scrollState = rememberScrollState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .padding(dims.spacingXl)
    ) {
        // The column asks for at most 60 percent of dims.screenWidth and is centred in the Box, so
        // a screenWidth of 1280 gives a cap of 768. verticalScroll lets the form grow taller than
        // the screen when the PIN field and the expanded spare section are both shown.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = dims.screenWidth * 0.6f)
                .align(Alignment.Center)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header
            Text(
                text = when {
                    // isLoading is checked first, so "Loading..." wins even when needsPin is also
                    // true, and only then is the "Initial Setup" title chosen.
                    uiState.isLoading -> "Loading..."
                    uiState.needsPin -> "Initial Setup"
                    else -> "Settings"
                },
                color = if (uiState.isLoading) BrandGold else TextPrimary,
                fontSize = dims.fontXxl,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(dims.spacingXl))

            // Mode Toggle
            SectionHeader(title = "Mode")

            Spacer(modifier = Modifier.height(dims.spacingM))

            // The toggle only reports the tapped mode. Which option looks selected depends solely
            // on uiState.isLocalMode coming back from updateIsLocalMode.
            ModeToggle(
                isLocalMode = uiState.isLocalMode,
                onModeChange = { viewModel.updateIsLocalMode(it) }
            )

            Spacer(modifier = Modifier.height(dims.spacingL))

            // Device Setup Section
            SectionHeader(title = "Device")

            Spacer(modifier = Modifier.height(dims.spacingM))

            // PIN (only if needed)
            if (uiState.needsPin) {
                // The field appears only while uiState.needsPin is true. The NumberPassword
                // keyboard masks input and limits the keypad, but this screen does not enforce the
                // four-digit length; every keystroke goes straight to updatePinInput.
                InputField(
                    value = uiState.pinInput,
                    onValueChange = { viewModel.updatePinInput(it) },
                    hint = "PIN (4 digits)",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardType = KeyboardType.NumberPassword
                )
                // This spacer sits inside the needsPin branch, so the gap disappears together with
                // the PIN field instead of leaving an empty space.
                Spacer(modifier = Modifier.height(dims.spacingM))
            }

            // Bluetooth Device (always show - useful for local mode)
            InputField(
                value = uiState.localBluetoothDevice,
                onValueChange = { viewModel.updateLocalBluetoothDevice(it) },
                hint = "Bluetooth Device",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Leave empty to scan"
            )
            // The Bluetooth field is shown in both modes. The placeholder tells the user that an
            // empty value means a scan, which is handled outside this screen.
            Spacer(modifier = Modifier.height(dims.spacingS))
            Text(
                text = "Used in Local Mode - select device when connecting",
                color = TextSubtle,
                fontSize = dims.fontS
            )

            Spacer(modifier = Modifier.height(dims.spacingL))

            // Gym/Screen IDs
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dims.spacingM),
                verticalAlignment = Alignment.Top
            ) {
                // Gym ID asks for a numeric keyboard while Screen ID keeps the default one. Both
                // use weight 1f, so they split the row's width equally.
                InputField(
                    value = uiState.gymId,
                    onValueChange = { viewModel.updateGymId(it) },
                    hint = "Gym ID",
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number
                )
                InputField(
                    value = uiState.screenId,
                    onValueChange = { viewModel.updateScreenId(it) },
                    hint = "Screen ID",
                    modifier = Modifier.weight(1f)
                )
            }

            // The spare-device switch is bound to uiState.screenIdLocked, and the section reads
            // the device's own ID from uiState.androidId to look up any existing spare mapping.
            Spacer(modifier = Modifier.height(dims.spacingM))

            // Spare Device Section
            SpareDeviceSection(
                enabled = uiState.screenIdLocked,
                currentAndroidId = uiState.androidId,
                onToggle = { viewModel.updateScreenIdLocked(it) },
                onApply = { viewModel.applySpareDevice(it) }
            )

            Spacer(modifier = Modifier.height(dims.spacingL))

            // Server URL Section
            SectionHeader(title = "Server")

            Spacer(modifier = Modifier.height(dims.spacingM))

            // Bottom alignment, together with a button height equal to dims.inputHeight, lines the
            // FETCH button up with the bottom edge of the Admin URL field. The button is 40
            // percent of dims.buttonWidth wide.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dims.spacingS),
                verticalAlignment = Alignment.Bottom
            ) {
                InputField(
                    value = uiState.adminUrl,
                    onValueChange = { viewModel.updateAdminUrl(it) },
                    hint = "Admin URL",
                    modifier = Modifier.weight(1f)
                )

                // FETCH asks the view model to resolve the server URL from the admin URL. While
                // isLoading is true, its spinner matches the one on the connect button.
                PrimaryButton(
                    text = "FETCH",
                    onClick = { viewModel.fetchServerUrl() },
                    width = dims.buttonWidth * 0.4f,
                    height = dims.inputHeight,
                    isLoading = uiState.isLoading
                )
            }

            Spacer(modifier = Modifier.height(dims.spacingM))

            // The server URL stays editable by hand, so a value brought in by FETCH can still be
            // overwritten here before connecting.
            InputField(
                value = uiState.serverUrl,
                onValueChange = { viewModel.updateServerUrl(it) },
                hint = "Server URL",
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(dims.spacingM))

            // isPassword makes InputField mask the device password. The value is still stored in
            // plain form in uiState.devicePassword.
            InputField(
                value = uiState.devicePassword,
                onValueChange = { viewModel.updateDevicePassword(it) },
                hint = "Device Password",
                modifier = Modifier.fillMaxWidth(),
                isPassword = true
            )

            Spacer(modifier = Modifier.height(dims.spacingM))

            // Refresh Period
            Text(
                text = "Refresh Server URL",
                color = TextSecondary,
                fontSize = dims.fontS
            )

            Spacer(modifier = Modifier.height(dims.spacingS))

            // The selector works with the raw strings "never", "hour" and "day", so
            // uiState.refreshPeriod must hold one of those keys for a radio button to appear
            // selected.
            RefreshPeriodSelector(
                selected = uiState.refreshPeriod,
                onSelect = { viewModel.updateRefreshPeriod(it) }
            )

            // The error text is drawn only when uiState.error is non-null. The button below reads
            // SAVE in local mode and CONNECT otherwise, yet both labels call
            // saveSettingsAndConnect, which decides what each mode does.
            Spacer(modifier = Modifier.height(dims.spacingXl))

            // Error message
            uiState.error?.let { error ->
                Text(
                    text = error,
                    color = StatusRed,
                    fontSize = dims.fontS,
                    modifier = Modifier.padding(bottom = dims.spacingM)
                )
            }

            // Connect button
            PrimaryButton(
                text = if (uiState.isLocalMode) "SAVE" else "CONNECT",
                onClick = { viewModel.saveSettingsAndConnect() },
                modifier = Modifier.fillMaxWidth(),
                isLoading = uiState.isLoading
            )

            Spacer(modifier = Modifier.height(dims.spacingXl))
        }

        // Reset from server button
        IconButton(
            onClick = { viewModel.resetSettingsFromServer() },
            enabled = !uiState.isLoading,
            modifier = Modifier.align(Alignment.TopEnd)
        ) {
            // The reset button sits in the outer Box rather than the scrolling column, so it stays
            // pinned to the top-right corner. It is disabled while loading and shows a 24 dp
            // spinner in place of the refresh icon.
            if (uiState.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = BrandGold,
                    strokeWidth = 2.dp
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Reset from server",
                    tint = TextSubtle
                )
            }
        }
    }
}

/**
 * Draws two equal-width cards that act as one radio group. Tapping a card or its radio button
 * calls onModeChange with a fixed value, false for Server Mode and true for Local Mode, so tapping
 * the card that is already selected sends the same value again. The highlight, text weight and
 * radio state all come from isLocalMode.
 */
@Composable
private fun ModeToggle(
    isLocalMode: Boolean,
    onModeChange: (Boolean) -> Unit
) {
    val dims = rememberDimensions()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dims.spacingM),
        verticalAlignment = Alignment.Top
    ) {
        // Server Mode Option
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(dims.cornerS))
                .background(if (!isLocalMode) BrandGold.copy(alpha = 0.2f) else SurfaceDark)
                .clickable { onModeChange(false) }
                .padding(dims.spacingM),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The radio button's onClick repeats the card's clickable, so a tap on the radio
            // itself still reports the mode.
            RadioButton(
                selected = !isLocalMode,
                onClick = { onModeChange(false) },
                colors = RadioButtonDefaults.colors(
                    selectedColor = BrandGold,
                    unselectedColor = TextSubtle
                )
            )
            Spacer(modifier = Modifier.width(dims.spacingS))
            Text(
                text = "Server Mode",
                color = if (!isLocalMode) TextPrimary else TextSecondary,
                fontSize = dims.fontM,
                fontWeight = if (!isLocalMode) FontWeight.Bold else FontWeight.Normal
            )
        }

        // Local Mode Option
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(dims.cornerS))
                .background(if (isLocalMode) BrandGold.copy(alpha = 0.2f) else SurfaceDark)
                .clickable { onModeChange(true) }
                .padding(dims.spacingM),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            RadioButton(
                selected = isLocalMode,
                onClick = { onModeChange(true) },
                colors = RadioButtonDefaults.colors(
                    selectedColor = BrandGold,
                    unselectedColor = TextSubtle
                )
            )
            Spacer(modifier = Modifier.width(dims.spacingS))
            Text(
                text = "Local Mode",
                color = if (isLocalMode) TextPrimary else TextSecondary,
                fontSize = dims.fontM,
                fontWeight = if (isLocalMode) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * Shows a switch for spare-device mode and, when it is on, the device's current mapping and a
 * picker for the tablet to impersonate. The switch state lives in the caller, while the picked
 * screen ID stays local until APPLY passes it to onApply. A null choice means the device should
 * use its real ID.
 */
@Composable
private fun SpareDeviceSection(
    enabled: Boolean,
    currentAndroidId: String,
    onToggle: (Boolean) -> Unit,
    onApply: (String?) -> Unit
) {
    val dims = rememberDimensions()
    // This is looked up again on every recomposition. A null result means the device has no spare
    // assignment, which the "Mapped to" row and the initial selection both rely on.
    val mappedScreen = SpareDevices.screenIdFor(currentAndroidId)
    // Because remember is keyed on currentAndroidId, the pending choice resets to the mapped
    // screen only when the device ID changes. Switching the mode off and on again keeps the user's
    // unapplied choice, because this state sits above the enabled branch.
    var selectedScreenId by remember(currentAndroidId) { mutableStateOf<String?>(mappedScreen) }
    // This flag is reset to false by every menu item and by dismissal, so the menu closes after
    // any choice.
    var dropdownExpanded by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dims.cornerS))
            .background(if (enabled) BrandGold.copy(alpha = 0.1f) else SurfaceDark)
            .padding(dims.spacingM)
    ) {
        // Toggle Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggle(!enabled) },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Spare Device Mode",
                    color = if (enabled) TextPrimary else TextSecondary,
                    fontSize = dims.fontM,
                    fontWeight = if (enabled) FontWeight.Bold else FontWeight.Normal
                )
                Text(
                    text = "Make this tablet impersonate another registered tablet",
                    color = TextSubtle,
                    fontSize = dims.fontS
                )
            }

            Switch(
                checked = enabled,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = BrandGold,
                    checkedTrackColor = BrandGold.copy(alpha = 0.3f),
                    uncheckedThumbColor = TextSubtle,
                    uncheckedTrackColor = SurfaceDark
                )
            )
        }

        // The details, the picker and the apply button are composed only while the mode is on. The
        // remembered selection above survives while they are hidden.
        if (enabled) {
            Spacer(modifier = Modifier.height(dims.spacingM))

            // Current device info
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(dims.cornerS))
                    .background(BackgroundDark)
                    .padding(dims.spacingM)
            ) {
                // An empty device ID is shown as "(unknown)" instead of leaving the value column
                // blank.
                InfoRow("Current device ID", currentAndroidId.ifEmpty { "(unknown)" })
                Spacer(modifier = Modifier.height(dims.spacingS))
                // This row shows the stored mapping from SpareDevices, not the pending dropdown
                // choice, so it can differ from the selector until the choice is applied and the
                // mapping changes.
                InfoRow(
                    "Mapped to",
                    mappedScreen?.let { "$it (spare)" } ?: "real device (no spare assignment)"
                )
            }

            Spacer(modifier = Modifier.height(dims.spacingM))

            // Tablet selector
            Text(
                text = "Impersonate as",
                color = TextSecondary,
                fontSize = dims.fontS
            )

            Spacer(modifier = Modifier.height(dims.spacingS))

            // The Box holds both the selector row and the DropdownMenu, so the menu opens anchored
            // to the selector. The first menu item sets the choice to null, and the other items
            // are the keys of SpareDevices.TABLET_DEVICE_IDS in that map's iteration order.
            Box(modifier = Modifier.fillMaxWidth()) {
                // Selector button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(dims.cornerS))
                        .background(SurfaceDark)
                        .clickable { dropdownExpanded = true }
                        .padding(horizontal = dims.spacingM, vertical = dims.spacingM),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The label appends the uppercased last character of the screen ID, so
                    // "screen-c" would read "screen-c — Tablet C". A null choice shows "Use real
                    // device ID".
                    Text(
                        text = selectedScreenId?.let { "$it — Tablet ${it.last().uppercase()}" }
                            ?: "Use real device ID",
                        color = TextPrimary,
                        fontSize = dims.fontM
                    )
                    Icon(
                        imageVector = Icons.Default.ArrowDropDown,
                        contentDescription = "Open dropdown",
                        tint = TextSubtle
                    )
                }

                // Dropdown menu
                DropdownMenu(
                    expanded = dropdownExpanded,
                    onDismissRequest = { dropdownExpanded = false }
                ) {
                    // No spare option
                    DropdownMenuItem(
                        text = { Text("Use real device ID") },
                        onClick = {
                            selectedScreenId = null
                            dropdownExpanded = false
                        }
                    )
                    // Spare devices
                    SpareDevices.TABLET_DEVICE_IDS.keys.forEach { screenId ->
                        DropdownMenuItem(
                            text = { Text(screenId) },
                            onClick = {
                                selectedScreenId = screenId
                                dropdownExpanded = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(dims.spacingM))

            // The button label follows the pending choice, and onApply receives it as is: null
            // asks for the real device ID, and any other value is the chosen screen ID.
            PrimaryButton(
                text = if (selectedScreenId == null) "APPLY (REAL DEVICE)" else "APPLY SPARE DEVICE",
                onClick = { onApply(selectedScreenId) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Lays out a label and its value at opposite ends of one row in small type, with only the value
 * emphasised.
 */
@Composable
private fun InfoRow(
    label: String,
    value: String
) {
    val dims = rememberDimensions()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = TextSubtle,
            fontSize = dims.fontS
        )
        Text(
            text = value,
            color = TextPrimary,
            fontSize = dims.fontS,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Draws one radio button and label for each refresh option and reports the option's key string,
 * not its label. If selected matches none of the keys, no option appears chosen.
 */
@Composable
private fun RefreshPeriodSelector(
    selected: String,
    onSelect: (String) -> Unit
) {
    val dims = rememberDimensions()
    // Each pair holds the stored key first and the displayed label second. Only the key is
    // compared with selected or passed to onSelect.
    val options = listOf(
        "never" to "Never",
        "hour" to "Hour",
        "day" to "Day"
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dims.spacingM),
        verticalAlignment = Alignment.Top
    ) {
        // Each option row is as wide as its content, not weighted, so the three choices sit next
        // to each other from the start of the row with dims.spacingM between them.
        options.forEach { (value, label) ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(dims.cornerS))
                    .clickable { onSelect(value) }
                    .padding(dims.spacingS),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The radio button's onClick repeats the row's clickable, so tapping either one
                // selects the same key.
                RadioButton(
                    selected = selected == value,
                    onClick = { onSelect(value) },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = BrandGold,
                        unselectedColor = TextSubtle
                    )
                )
                Text(
                    text = label,
                    color = if (selected == value) TextPrimary else TextSecondary,
                    fontSize = dims.fontM
                )
            }
        }
    }
}

/*
 * Renders the tablet's idle home screen from a UiState snapshot and sends user actions back to
 * MainViewModel. HomeScreen starts the view model's polling when it enters composition and stops
 * it when it leaves, so polling runs only while this screen is shown. The layout branches on
 * isLocalMode: local mode shows a profile chip and always offers START, while server mode shows a
 * refresh button, the scheduled class and its reservation, and shows START only when isClassTime
 * is true. A bottom status row shows device and server details and opens a debug dialog.
 * formatStartTime turns the class start string into a time relative to the device's today, and
 * ProfileButton draws the local-mode profile chip.
 */
package com.alvotro.tablet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alvotro.tablet.data.repository.Profile
import com.alvotro.tablet.ui.components.HiddenSettingsButton
import com.alvotro.tablet.ui.components.Logo
import com.alvotro.tablet.ui.components.PrimaryButton
import com.alvotro.tablet.ui.components.StatusIndicator
import com.alvotro.tablet.ui.components.WelcomeText
import com.alvotro.tablet.ui.theme.BackgroundDark as backgroundDark
import com.alvotro.tablet.ui.theme.BrandBlue as brandBlue
import com.alvotro.tablet.ui.theme.BrandGold as brandGold
import com.alvotro.tablet.ui.theme.rememberDimensions
import com.alvotro.tablet.ui.theme.SurfaceDark as surfaceDark
import com.alvotro.tablet.ui.theme.TextPrimary as textPrimary
import com.alvotro.tablet.ui.theme.TextSecondary as textSecondary
import com.alvotro.tablet.ui.theme.TextSubtle as textSubtle
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.UiState
import java.util.Calendar

/**
 * All displayed data comes from uiState; changes happen only through viewModel calls or
 * onSettingsClick. The only state kept locally is whether the debug dialog is open.
 */
@Composable
fun HomeScreen(
    uiState: UiState,
    viewModel: MainViewModel,
    onSettingsClick: () -> Unit
) {
    val dims = rememberDimensions()
    
    // Start/stop polling based on composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition caused by a new uiState.
        viewModel.startPolling()
    }
    
    // Paired with the LaunchedEffect above. Without this onDispose, polling would keep running
    // after the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.stopPolling()
        }
    }
    
    // Children of this Box are stacked in order: top-left row, top-right row, main column, bottom
    // status row, then the dialog. Later children draw above earlier ones, so the corner buttons
    // stay above the full-size column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark)
    ) {
        // Top-left button - Refresh or Profile (depending on mode)
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(dims.spacingS),
            horizontalArrangement = Arrangement.spacedBy(dims.spacingS),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // In server mode: show refresh button to force fetch session state
            if (!uiState.isLocalMode) {
                // The two mode checks are exclusive, so exactly one top-left control appears:
                // refresh in server mode, the profile chip in local mode.
                IconButton(
                    onClick = { viewModel.refreshSessionState() }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "Refresh",
                        modifier = Modifier.size(dims.iconMedium),
                        tint = brandBlue
                    )
                }
            }
        
            // In local mode: show profile button to select profile
            if (uiState.isLocalMode) {
                // find returns the first profile whose id matches, or null if the list is empty or
                // no id matches. With null, ProfileButton shows its placeholder text.
                val profileName = uiState.profiles.find { it.id == uiState.selectedProfileId }?.name
                ProfileButton(
                    profileName = profileName,
                    onClick = { viewModel.goToProfiles() }
                )
            }
        }
        
        // Top-right buttons - BLE Test (always visible)
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(dims.spacingS),
            horizontalArrangement = Arrangement.spacedBy(dims.spacingS),
            verticalAlignment = Alignment.Top
        ) {
            // Shown in both modes and opens strap picking through the view model.
            IconButton(
                onClick = { viewModel.showPickStrap() }
            ) {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = "BLE Test",
                    modifier = Modifier.size(dims.iconMedium),
                    tint = brandBlue
                )
            }
            
            HiddenSettingsButton(onClick = onSettingsClick)
        }
        
        // Static layout - no scrolling, everything adapts via weights
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = dims.spacingXl)
                .padding(
                    top = dims.spacingXl,
                    bottom = dims.spacingM
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo - fixed at top
            Spacer(modifier = Modifier.height(dims.spacingM))
            Logo(size = dims.logoSize)
            
            Spacer(modifier = Modifier.height(dims.spacingL))
            
            // Equipment name
            Text(
                text = uiState.equipmentName,
                fontSize = dims.fontEquipment,
                fontWeight = FontWeight.Bold,
                color = textPrimary
            )
            
            // Flexible spacer - takes available space
            Spacer(modifier = Modifier.weight(0.5f))
            
            // Class info or "Ready to workout" - adaptive sizing
            when {
                // Branch order matters. Local mode wins even when a className is present, and "No
                // class scheduled" appears only in server mode with no className.
                uiState.isLocalMode -> {
                    Text(
                        text = "Ready to workout",
                        fontSize = dims.fontUserName,
                        fontWeight = FontWeight.Bold,
                        color = brandGold,
                        textAlign = TextAlign.Center
                    )
                }
                uiState.className != null -> {
                    // Class name with 1.3x line height and horizontal padding
                    val className = uiState.className
                    // Wrapped class names get line spacing of 1.3 times the font size. For
                    // example, a 40sp font gives 52sp lines. The horizontal padding keeps long
                    // names off the screen edges.
                    Text(
                        text = className!!,
                        fontSize = dims.fontUserName,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary,
                        textAlign = TextAlign.Center,
                        lineHeight = dims.fontUserName * 1.3f,
                        modifier = Modifier.padding(horizontal = dims.spacingL)
                    )
                    
                    Spacer(modifier = Modifier.height(dims.spacingM))
                    
                    // Start time (if available)
                    if (uiState.classStartTime != null) {
                        // Gives a bare HH:MM for today, "Tomorrow HH:MM" for tomorrow, and date
                        // plus time otherwise. The raw string is shown if parsing throws.
                        val formattedTime = formatStartTime(uiState.classStartTime)
                        Text(
                            text = formattedTime,
                            fontSize = dims.fontXl,
                            color = textSecondary,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(dims.spacingS))
                    }
                    
                    // Instructor
                    if (uiState.instructor != null) {
                        // Shown whether or not a start time exists, so the instructor line can
                        // follow the class name directly.
                        val instructor = uiState.instructor
                        Text(
                            text = "with $instructor",
                            fontSize = dims.fontXl,
                            color = textSecondary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                else -> {
                    // Uses 1.5 times the equipment font size, so this message is larger than the
                    // equipment name above it.
                    Text(
                        text = "No class scheduled",
                        fontSize = dims.fontEquipment * 1.5f,
                        color = textSubtle,
                        textAlign = TextAlign.Center
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(dims.spacingL))
            
            // Divider line - uses dimension constant
            Box(
                modifier = Modifier
                    .width(dims.buttonWidth)
                    .height(dims.spacingXs / 2)
                    .background(textSubtle)
            )
            
            Spacer(modifier = Modifier.height(dims.spacingL))
            
            // Welcome text - use uiState
            val userName = if (uiState.isLocalMode) {
                // Uses the same first-match profile lookup as the top-left chip. In server mode
                // the name comes from the reservation instead.
                uiState.profiles.find { it.id == uiState.selectedProfileId }?.name
            } else {
                uiState.reservedUserName
            }
            
            when {
                // With no userName, local mode shows nothing here, and server mode shows "No
                // reservation" only when a class exists. Server mode without a class stays blank
                // under the divider.
                userName != null -> {
                    WelcomeText(name = userName)
                }
                !uiState.isLocalMode && uiState.className != null -> {
                    Text(
                        text = "No reservation",
                        fontSize = dims.fontL,
                        color = textSubtle,
                        textAlign = TextAlign.Center
                    )
                }
            }
            
            // Flexible spacer - takes remaining available space
            Spacer(modifier = Modifier.weight(0.5f))
            
            // START button - show in local mode OR during class time
            val showStartButton = uiState.isLocalMode || uiState.isClassTime
            // The weighted spacer above this has the same 0.5 weight as the one after the
            // equipment name. Leftover height is split evenly, so hiding START lets the middle
            // block recentre instead of leaving a gap at the bottom.
            if (showStartButton) {
                PrimaryButton(
                    text = "START",
                    onClick = { viewModel.startConnecting() },
                    width = dims.buttonWidthLarge,
                    height = dims.buttonHeight * 1.2f
                )
                Spacer(modifier = Modifier.height(dims.spacingXl))
            }
        }
        
        // Debug info - bottom corners
        var showDebugDialog by remember { mutableStateOf(false) }
        
        // Spans the full width at the bottom. SpaceBetween pushes the device text to the left edge
        // and the server status to the right edge.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(dims.spacingM),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left: device IP and Android ID (debug info)
            Text(
                text = "${uiState.deviceIp} | ${uiState.androidId}",
                fontSize = dims.fontS,
                color = textSubtle
            )
            
            // Right: Server URL + last update time - clickable
            Row(
                modifier = Modifier
                    .clickable { showDebugDialog = true },
                horizontalArrangement = Arrangement.spacedBy(dims.spacingS),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Show server status indicator
                val serverLabel = uiState.serverUrl
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .trimEnd('/')
                // The label is serverUrl with an http or https prefix removed and every trailing
                // slash trimmed. The full URL remains visible in the debug dialog.
                StatusIndicator(label = serverLabel, isConnected = uiState.serverConnected)
                
                // Show last settings update time (compact format: 17Jan HH:MM)
                if (uiState.lastSettingsUpdate.isNotEmpty()) {
                    // Expects a "yyyy-MM-dd HH:MM" shaped value: a space separates the date from
                    // the time, and dashes separate the date parts.
                    val dateTime = uiState.lastSettingsUpdate
                    val compactDate = try {
                        val parts = dateTime.split(" ")
                        val dateParts = parts[0].split("-")
                        val monthNames = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", 
                                               "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
                        val day = dateParts[2]
                        // A month of "01" becomes 1, then index 0, then "Jan". A month outside
                        // 1..12, a non-numeric month, a missing day or a missing time part throws,
                        // and the catch below handles it.
                        val month = monthNames[dateParts[1].toInt() - 1]
                        "$day$month ${parts[1]}"
                    } catch (e: Exception) {
                        // Drops the first five characters, which for a four-digit year and its
                        // dash leaves month, day and time. Shorter input just yields a shorter or
                        // empty string.
                        dateTime.drop(5) // fallback: just MM-dd HH:MM
                    }
                    Text(
                        text = "| $compactDate",
                        fontSize = dims.fontS,
                        color = textSubtle
                    )
                }
            }
        }
        
        // Debug Dialog
        if (showDebugDialog) {
            // Save calls refreshServerUrlFromAdmin but does not set showDebugDialog to false. The
            // dialog stays open until it is dismissed or Cancel is pressed.
            AlertDialog(
                onDismissRequest = { showDebugDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.refreshServerUrlFromAdmin()
                    }) { Text("Save") }
                },
                dismissButton = {
                    TextButton(onClick = { showDebugDialog = false }) { Text("Cancel") }
                },
                title = { Text("Debug Info") },
                text = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Android ID: ${uiState.androidId}")
                        Text("Device IP: ${uiState.deviceIp}")
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Server: ${uiState.serverUrl}")
                        Text("Admin: ${uiState.adminUrl}")
                        // ifEmpty replaces only an empty gymId. A gymId made of spaces is printed
                        // as is.
                        Text("GymId: ${uiState.gymId.ifEmpty { "(empty->1)" }}")
                        Text("ScreenId: ${uiState.screenId}")
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Configured: ${uiState.isConfigured}")
                        Text("LocalMode: ${uiState.isLocalMode}")
                        Spacer(modifier = Modifier.height(8.dp))
                        // Shown in gold so the latest log line stands out from the static fields
                        // above it.
                        Text("Last: ${uiState.debugLog}", color = brandGold)
                    }
                }
            )
        }
    }
}

/**
 * Modifier order sets the hit area. The first padding sits outside the clip and click area and
 * only spaces the chip from its neighbours. The last padding sits inside, so the rounded
 * background and the clickable region both include it.
 */
@Composable
private fun ProfileButton(
    profileName: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dims = rememberDimensions()
    Row(
        modifier = modifier
            .padding(dims.spacingM)
            .clip(RoundedCornerShape(dims.cornerM))
            .background(surfaceDark)
            .clickable { onClick() }
            .padding(horizontal = dims.spacingM, vertical = dims.spacingS),
        horizontalArrangement = Arrangement.spacedBy(dims.spacingS),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Person,
            contentDescription = "Profile",
            modifier = Modifier.size(24.dp),
            tint = brandGold
        )
        // A null name shows "Select Profile" in the subtle colour, so an unselected state looks
        // different from a chosen profile.
        Text(
            text = profileName ?: "Select Profile",
            fontSize = dims.fontM,
            color = if (profileName != null) textPrimary else textSubtle,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Takes an ISO-like "date T time" string and compares its date with the device's current local
 * date. The offset or Z in the string is dropped, not applied, so the time shows as written.
 */
private fun formatStartTime(isoDateTime: String): String {
    return try {
        // Parse ISO 8601 datetime with "+hh:mm" offset or "Z" suffix
        val datePart = isoDateTime.substringBefore("T")
        // Everything after T is cut at the first "+" or "Z". A negative offset is not cut here,
        // but the split below still keeps only HH:MM. For example, "09:30:00-05:00" splits into
        // "09", "30", "00-05" and "00", giving "09:30". Input without T keeps the whole string in
        // both parts.
        var timePart = isoDateTime.substringAfter("T")
            .substringBefore("+")
            .substringBefore("Z")
        
        // Get hours and minutes (strip seconds if present)
        val timeParts = timePart.split(":")
        // With fewer than two colon-separated pieces, such as "0930", timePart is left as is.
        if (timeParts.size >= 2) {
            timePart = "${timeParts[0]}:${timeParts[1]}"
        }
        
        // Compare dates
        val dateParts = datePart.split("-")
        // A date that does not split into exactly three dash parts skips the day comparison.
        // Non-numeric parts make toInt throw, and the catch then returns the original string.
        if (dateParts.size == 3) {
            val year = dateParts[0].toInt()
            val month = dateParts[1].toInt()
            val day = dateParts[2].toInt()
            
            // Calendar.getInstance uses the device's default time zone, so "today" is the tablet's
            // local date, not the date in the string's offset.
            val today = Calendar.getInstance()
            val todayYear = today.get(Calendar.YEAR)
            // Calendar.MONTH counts from 0, so the +1 lines it up with the 1-based month parsed
            // from the string.
            val todayMonth = today.get(Calendar.MONTH) + 1 // 0-indexed
            val todayDay = today.get(Calendar.DAY_OF_MONTH)
            
            // add rolls over the month and the year, so tomorrow is correct at the end of a month
            // or year. This mutates today, which is why today's fields are read first.
            today.add(Calendar.DAY_OF_MONTH, 1)
            val tomorrowYear = today.get(Calendar.YEAR)
            val tomorrowMonth = today.get(Calendar.MONTH) + 1
            val tomorrowDay = today.get(Calendar.DAY_OF_MONTH)
            
            when {
                // Past dates and dates more than a day ahead fall through to the else branch and
                // show the full date.
                year == todayYear && month == todayMonth && day == todayDay -> {
                    // Today - just show time, no prefix
                    timePart
                }
                year == tomorrowYear && month == tomorrowMonth && day == tomorrowDay -> {
                    // Tomorrow
                    "Tomorrow $timePart"
                }
                else -> {
                    // Other date - keep time and date
                    "$datePart $timePart"
                }
            }
        } else {
            // Fallback: show time only
            timePart
        }
    } catch (e: Exception) {
        // If parsing fails, return original string
        isoDateTime
    }
}

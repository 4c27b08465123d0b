/*
 * Shows the screen for pairing a heart-rate sensor over BLE: it starts a scan when it appears,
 * stops it when it leaves, and lists the devices found, optionally narrowed by a name keyword. The
 * bluetooth manager's device list, state, heart rate and connected device are collected as Compose
 * state, and the current BLE state picks which block is drawn. While scanning, the list flows
 * through ScanningContent into one DeviceItem card per device, and a tap hands that device to
 * viewModel.connectToDevice. Once connected, ConnectedContent shows the live heart rate and routes
 * the start and disconnect buttons back to the view model. The filter toggle is local state owned
 * by ConnectingScreen, which ScanningContent reads and changes only through its callback.
 */
package com.alvotro.tablet.ui.screens

import android.util.Log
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.alvotro.tablet.ble.BleDevice
import com.alvotro.tablet.ble.BleState
import com.alvotro.tablet.ui.components.LoadingSpinner
import com.alvotro.tablet.ui.components.Logo
import com.alvotro.tablet.ui.components.PrimaryButton
import com.alvotro.tablet.ui.components.SecondaryButton
import com.alvotro.tablet.ui.components.TextButton
import com.alvotro.tablet.ui.theme.Dimensions
import com.alvotro.tablet.ui.theme.BackgroundDark as backgroundDark
import com.alvotro.tablet.ui.theme.BrandBlue as brandBlue
import com.alvotro.tablet.ui.theme.BrandGold as brandGold
import com.alvotro.tablet.ui.theme.CardBackground as cardBackground
import com.alvotro.tablet.ui.theme.rememberDimensions
import com.alvotro.tablet.ui.theme.StatusGreen as statusGreen
import com.alvotro.tablet.ui.theme.StatusRed as statusRed
import com.alvotro.tablet.ui.theme.TextPrimary as textPrimary
import com.alvotro.tablet.ui.theme.TextSubtle as textSubtle
import com.alvotro.tablet.viewmodel.MainViewModel
import com.alvotro.tablet.viewmodel.UiState

/**
 * Log tag shared by the scan-start and device-click log lines below.
 */
private const val TAG = "ConnectingScreen"

@Composable
fun ConnectingScreen(
  uiState: UiState,
  viewModel: MainViewModel
) {
  // Every size, spacing and font on this screen comes from this one Dimensions value, so the
  // layout scales with the screen it measures.
  val dims = rememberDimensions()
  
  // Each collected value triggers recomposition when it changes, so the list, the state branch and
  // the heart rate stay current without manual refresh.
  val allDevices by viewModel.bleManager.discoveredDevices.collectAsState()
  val bleState by viewModel.bleManager.state.collectAsState()
  val heartRate by viewModel.bleManager.heartRate.collectAsState()
  val connectedDevice by viewModel.bleManager.connectedDevice.collectAsState()
  
  // Filter: fixture sensor (session) if present, otherwise local default BT keyword from settings
  val sessionSensor = uiState.sensorId?.trim() ?: ""
  val settingsFilter = uiState.localBluetoothDevice.trim()
  // The session's sensor id wins over the settings keyword. For example, a sensorId of " HR-12 "
  // gives "HR-12", while a null or blank sensorId gives "" and falls back to the trimmed settings
  // value.
  val filterText = sessionSensor.ifEmpty { settingsFilter }
  // Whether to filter: ON by default when we have a filter keyword
  var useFilter by remember { mutableStateOf(filterText.isNotEmpty()) }
  
  // Filtering is a case-insensitive substring match on the device name, done on each recomposition
  // over the full scan result. For example, the keyword "hr" keeps "Chest HR 01" and drops "Band
  // 7", and with no keyword or the toggle off every device passes.
  val discoveredDevices = if (useFilter && filterText.isNotEmpty()) {
    allDevices.filter { device ->
      device.name.contains(filterText, ignoreCase = true)
    }
  } else {
    allDevices
  }
  
  // Auto-start scan
  LaunchedEffect(Unit) {
    Log.e(TAG, "Screen appeared, starting scan, filter='$filterText'")
    viewModel.startBleScan()
  }
  
  // Stop scanning when leaving the screen
  DisposableEffect(Unit) {
    // Runs when this screen leaves composition, pairing with the LaunchedEffect above so a scan
    // started here does not outlive the screen.
    onDispose {
      viewModel.stopBleScan()
    }
  }
  
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(backgroundDark),
    contentAlignment = Alignment.TopStart
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(dims.spacingXl),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Top
    ) {
      Spacer(modifier = Modifier.height(dims.spacingM))
      Logo(size = dims.logoSize * 0.8f)
      
      Spacer(modifier = Modifier.height(dims.spacingL))
      
      // The equipment title is drawn only when the name is non-empty, so no blank gap appears for
      // unnamed equipment.
      if (uiState.equipmentName.isNotEmpty()) {
        Text(
          text = uiState.equipmentName,
          color = textPrimary,
          fontSize = dims.fontXl,
          fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(dims.spacingS))
      }
      
      // Null class and instructor values fold to empty strings, and the instructor line is shown
      // only beneath a class name, never on its own.
      val className = uiState.className ?: ""
      val instructor = uiState.instructor ?: ""
      if (className.isNotEmpty()) {
        Text(
          text = className,
          color = brandGold,
          fontSize = dims.fontM
        )
        if (instructor.isNotEmpty()) {
          Text(
            text = "with $instructor",
            color = textSubtle,
            fontSize = dims.fontS
          )
        }
        Spacer(modifier = Modifier.height(dims.spacingM))
      }
      
      // Connected, connecting, Bluetooth-off and no-permission states each get their own block,
      // and any other state falls through to the device list.
      when (bleState) {
        BleState.CONNECTED -> {
          ConnectedContent(
            dims = dims,
            heartRate = heartRate,
            deviceName = connectedDevice?.name ?: "Unknown",
            error = uiState.error,
            onStartWorkout = { viewModel.startWorkout() },
            onDisconnect = { viewModel.disconnectBle() }
          )
        }
        
        BleState.CONNECTING -> {
          Text(
            text = "Connecting...",
            color = brandGold,
            fontSize = dims.fontXl
          )
          Spacer(modifier = Modifier.height(dims.spacingM))
          LoadingSpinner()
        }
        
        BleState.BLUETOOTH_OFF -> {
          Text(
            text = "Bluetooth is OFF",
            color = statusRed,
            fontSize = dims.fontXl,
            fontWeight = FontWeight.Bold
          )
          Spacer(modifier = Modifier.height(dims.spacingM))
          Text(
            text = "Please enable Bluetooth in settings",
            color = textSubtle,
            fontSize = dims.fontM
          )
        }
        
        BleState.NO_PERMISSION -> {
          Text(
            text = "Permission Required",
            color = statusRed,
            fontSize = dims.fontXl,
            fontWeight = FontWeight.Bold
          )
          Spacer(modifier = Modifier.height(dims.spacingM))
          Text(
            text = "Please grant Bluetooth permissions",
            color = textSubtle,
            fontSize = dims.fontM
          )
        }
        
        else -> {
          // Scanning or other states - show device list
          ScanningContent(
            dims = dims,
            filterText = filterText,
            useFilter = useFilter,
            onFilterChange = { useFilter = it },
            discoveredDevices = discoveredDevices,
            allDevicesCount = allDevices.size,
            sessionSensor = sessionSensor,
            onDeviceClick = { device ->
              Log.e(TAG, "Device clicked: ${device.name}")
              viewModel.connectToDevice(device)
            }
          )
        }
      }
      
      // The weighted spacer takes all leftover height in the full-size column, pushing the back
      // button to the bottom edge.
      Spacer(modifier = Modifier.weight(1f))
      
      // The back button is hidden while connected, so leaving from that state goes through
      // Disconnect first, which returns to the list view where it reappears.
      if (bleState != BleState.CONNECTED) {
        SecondaryButton(
          text = "GO BACK",
          onClick = { viewModel.goToHome() }
        )
        Spacer(modifier = Modifier.height(dims.spacingM))
      }
    }
  }
}

/**
 * Draws the scan view. The filter toggle is offered only when a keyword exists, and the count and
 * list always reflect the already-filtered devices.
 */
@Composable
private fun ScanningContent(
  dims: Dimensions,
  filterText: String,
  useFilter: Boolean,
  onFilterChange: (Boolean) -> Unit,
  discoveredDevices: List<BleDevice>,
  allDevicesCount: Int,
  sessionSensor: String,
  onDeviceClick: (BleDevice) -> Unit
) {
  if (filterText.isNotEmpty()) {
    // Tapping anywhere on the row flips the current value, while the checkbox itself reports its
    // new value, so both paths drive the same state owned by ConnectingScreen.
    Row(
      modifier = Modifier.clickable { onFilterChange(!useFilter) },
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Checkbox(
        checked = useFilter,
        onCheckedChange = onFilterChange,
        colors = CheckboxDefaults.colors(
          checkedColor = brandGold,
          uncheckedColor = textSubtle
        )
      )
      Text(
        text = "Filter: '$filterText'",
        color = if (useFilter) brandGold else textSubtle,
        fontSize = dims.fontS
      )
    }
  }
  
  Spacer(modifier = Modifier.height(dims.spacingS))
  
  Text(
    text = "Scanning... (${discoveredDevices.size} found)",
    color = brandGold,
    fontSize = dims.fontM
  )
  
  Spacer(modifier = Modifier.height(dims.spacingM))
  
  // An empty list can mean nothing was found yet or that the filter excluded everything, and both
  // cases show the searching spinner.
  if (discoveredDevices.isEmpty()) {
    Text(
      text = "Looking for devices...",
      color = textSubtle,
      fontSize = dims.fontM
    )
    Spacer(modifier = Modifier.height(dims.spacingM))
    LoadingSpinner()
  } else {
    // Capped at a fifth of the screen height so a long device list scrolls instead of pushing the
    // back button off-screen, in landscape too, where what sits above and below the list leaves
    // little more.
    LazyColumn(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(max = dims.screenHeight * 0.2f),
      verticalArrangement = Arrangement.spacedBy(dims.spacingM),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      items(discoveredDevices) { device ->
        val isAssigned = sessionSensor.isNotEmpty() && 
          device.name.trim().contains(sessionSensor.trim(), ignoreCase = true)
        
        DeviceItem(
          device = device,
          isAssigned = isAssigned,
          dims = dims,
          onClick = { onDeviceClick(device) }
        )
      }
    }
  }
}

/**
 * Draws the connected view with the live reading, any error text and the start and disconnect
 * actions, which all call back into the view model through the lambdas passed in.
 */
@Composable
private fun ConnectedContent(
  dims: Dimensions,
  heartRate: Int?,
  deviceName: String,
  error: String?,
  onStartWorkout: () -> Unit,
  onDisconnect: () -> Unit
) {
  Column(
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(
      text = "✓ Connected",
      color = statusGreen,
      fontSize = dims.fontXl,
      fontWeight = FontWeight.Bold
    )
    Spacer(modifier = Modifier.height(dims.spacingS))
    Text(
      text = deviceName,
      color = textSubtle,
      fontSize = dims.fontS
    )
    Spacer(modifier = Modifier.height(dims.spacingXl))
    
    // Heart rate display
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(dims.spacingS)
    ) {
      Text(
        text = "♥",
        color = statusRed,
        fontSize = dims.font4xl
      )
      // A null reading, such as before any value has arrived, shows "--" instead of a number.
      Text(
        text = heartRate?.toString() ?: "--",
        color = textPrimary,
        fontSize = dims.font4xl,
        fontWeight = FontWeight.Bold
      )
      Text(
        text = "BPM",
        color = textSubtle,
        fontSize = dims.fontM
      )
    }
    
    Spacer(modifier = Modifier.height(dims.spacingXl))
    
    // A failed start says why here, as SETTINGS shows its errors above its button.
    error?.let {
      Text(
        text = it,
        color = statusRed,
        fontSize = dims.fontS,
        modifier = Modifier.padding(bottom = dims.spacingM)
      )
    }
    
    // The start button is made 1.2 times the standard button height so it stands out as the main
    // action here.
    PrimaryButton(
      text = "START WORKOUT",
      onClick = onStartWorkout,
      width = dims.buttonWidthLarge,
      height = dims.buttonHeight * 1.2f
    )
    
    Spacer(modifier = Modifier.height(dims.spacingM))
    
    TextButton(
      text = "Disconnect",
      onClick = onDisconnect
    )
  }
}

/**
 * Draws one tappable device card. The whole card is the click target, and its look depends on
 * whether this device is the session's assigned sensor.
 */
@Composable
private fun DeviceItem(
  device: BleDevice,
  isAssigned: Boolean,
  dims: Dimensions,
  onClick: () -> Unit
) {
  // Each card is half the screen wide and a quarter of its height, so the list's cap of a fifth of
  // the height shows most of one card and the others scroll into view.
  Box(
    modifier = Modifier
      .width(dims.screenWidth * 0.5f)
      .height(dims.screenHeight * 0.25f)
      .clip(RoundedCornerShape(dims.cornerL))
      .background(
        if (isAssigned) brandBlue.copy(alpha = 0.4f)
        else cardBackground
      )
      .clickable { onClick() },
    contentAlignment = Alignment.Center
  ) {
    Column(
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Center
    ) {
      Text(
        text = device.name,
        color = textPrimary,
        fontSize = dims.fontL,
        fontWeight = FontWeight.Bold
      )
      
      Spacer(modifier = Modifier.height(dims.spacingS))
      
      // The heart-rate row appears only for devices whose reading is known, so cards without one
      // show just the name and label.
      if (device.heartRate != null) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(dims.spacingS)
        ) {
          Text(
            text = "♥",
            color = statusRed,
            fontSize = dims.fontXl
          )
          Text(
            text = device.heartRate.toString(),
            color = textPrimary,
            fontSize = dims.fontXl,
            fontWeight = FontWeight.Bold
          )
          Text(
            text = "BPM",
            color = textSubtle,
            fontSize = dims.fontS
          )
        }
      }
      
      Spacer(modifier = Modifier.height(dims.spacingS))
      
      // Assigned cards replace the device address with a "YOUR SENSOR" label, and unassigned cards
      // show the address so devices with the same name can be told apart.
      if (isAssigned) {
        Text(
          text = "YOUR SENSOR",
          color = brandGold,
          fontSize = dims.fontM,
          fontWeight = FontWeight.Bold
        )
      } else {
        Text(
          text = device.address,
          color = textSubtle,
          fontSize = dims.fontS
        )
      }
      
      Spacer(modifier = Modifier.height(dims.spacingM))
      
      // The prompt is gold on the assigned card and subtle on the others, matching the card's
      // highlight.
      Text(
        text = "TAP TO CONNECT",
        color = if (isAssigned) brandGold else textSubtle,
        fontSize = dims.fontS
      )
    }
  }
}

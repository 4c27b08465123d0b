package com.alvotro.tablet.viewmodel

import com.alvotro.tablet.ble.BleState
import com.alvotro.tablet.data.api.HrDataPoint
import com.alvotro.tablet.update.UpdateState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Each reading, equal ones included, sets heartRate. While a session is open it also sets effort
 * and the calorie total, and the reading waits in hrBuffer for the next upload in server mode, or
 * joins the local session's readings in local mode.
 */
internal fun heartRateCollector(viewModel: MainViewModel) = FlowCollector<Int> { hr ->
    val state = viewModel._uiState.value
    if (state.sessionId == null) {
        viewModel._uiState.update { it.copy(heartRate = hr) }
        return@FlowCollector
    }
    val effort = viewModel.calculateEffort(hr)
    val calories = viewModel.calculateCaloriesIncrement(hr)
    viewModel._uiState.update { it.copy(heartRate = hr, effort = effort, calories = calories) }
    if (!state.isLocalMode) {
        viewModel.hrBuffer.add(HrDataPoint(hr, System.currentTimeMillis()))
    } else {
        viewModel.localReadings.add(hr)
    }
}

/**
 * Carries the strap's state into connectingState. A lost link reads as SEARCHING, so a pending
 * 15-second timeout can still mark the attempt FAILED; IDLE changes nothing.
 */
internal fun bleStateCollector(viewModel: MainViewModel) = FlowCollector<BleState> { bleState ->
    val connectingState = when (bleState) {
        BleState.SCANNING, BleState.DISCONNECTED -> ConnectingState.SEARCHING
        BleState.CONNECTING -> ConnectingState.CONNECTING
        BleState.CONNECTED -> ConnectingState.CONNECTED
        BleState.BLUETOOTH_OFF -> ConnectingState.BLUETOOTH_OFF
        BleState.NO_PERMISSION -> ConnectingState.NO_PERMISSION
        BleState.IDLE -> return@FlowCollector
    }
    viewModel._uiState.update { it.copy(connectingState = connectingState) }
}

internal fun updateStateCollector(viewModel: MainViewModel) = FlowCollector<UpdateState> { update ->
    viewModel._uiState.update {
        it.copy(
            updateAvailable = update.updateAvailable,
            updateInfo = update.updateInfo,
            updateDownloadProgress = update.downloadProgress,
            isDownloadingUpdate = update.isDownloading,
            updateError = update.error
        )
    }
}

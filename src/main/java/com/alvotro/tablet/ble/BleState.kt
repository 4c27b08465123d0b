package com.alvotro.tablet.ble

/**
 * DISCONNECTED means a link was lost; a disconnect() asked for by the app returns to IDLE.
 */
enum class BleState { IDLE, SCANNING, CONNECTING, CONNECTED, DISCONNECTED, BLUETOOTH_OFF, NO_PERMISSION }

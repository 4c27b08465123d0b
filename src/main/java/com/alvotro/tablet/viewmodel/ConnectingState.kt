/*
 * Lists nine connection states; declaration order fixes each value's ordinal.
 */
package com.alvotro.tablet.viewmodel

enum class ConnectingState { SEARCHING, FOUND, CONNECTING, CONNECTED, FAILED, BLUETOOTH_OFF, NO_PERMISSION, PICK_STRAP, SERVER_FALLBACK }

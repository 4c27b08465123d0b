/*
 * Device settings block from the admin server; every field nullable for absent keys.
 */
package com.alvotro.tablet.data.api

data class AdminSettings(
    val adminUrl: String?,
    val refreshPeriod: String?,
    val devicePassword: String?,
    val screenId: String?,
    val bluetoothDevice: String?,
    val pin: String?,
    val gymId: String?,
    val isLocalMode: Boolean?
)

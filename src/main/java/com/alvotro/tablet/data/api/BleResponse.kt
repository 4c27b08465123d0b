/*
 * Reply to the BLE fallback; status stays null when it is absent.
 */
package com.alvotro.tablet.data.api

data class BleResponse(
    val success: Boolean,
    val status: String?
)

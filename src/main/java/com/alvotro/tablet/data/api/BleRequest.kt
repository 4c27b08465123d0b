/*
 * Body for the BLE fallback endpoint, carrying a single action string.
 */
package com.alvotro.tablet.data.api

data class BleRequest(val action: String)

/*
 * Pairs a device name and address with a mutable heart rate that defaults to null.
 */
package com.alvotro.tablet.ble

data class BleDevice(
    val name: String,
    val address: String,
    var heartRate: Int? = null
)

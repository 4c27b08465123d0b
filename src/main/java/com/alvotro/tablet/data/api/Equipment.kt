/*
 * Pairs an integer id and a name with an optional device string that may be null.
 */
package com.alvotro.tablet.data.api

data class Equipment(
    val id: Int,
    val name: String,
    val bluetoothDevice: String?
)

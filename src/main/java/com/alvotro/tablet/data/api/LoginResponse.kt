package com.alvotro.tablet.data.api

/**
 * Holds three required strings: a token, a screen id and an equipment name.
 */
data class LoginResponse(
    val token: String,
    val screenId: String,
    val equipmentName: String
)

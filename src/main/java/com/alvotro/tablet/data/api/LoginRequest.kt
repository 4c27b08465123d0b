/*
 * Holds two required strings, a screen id and a password, compared by value.
 */
package com.alvotro.tablet.data.api

data class LoginRequest(
    val screenId: String,
    val password: String
)

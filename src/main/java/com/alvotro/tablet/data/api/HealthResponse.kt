/*
 * Holds a required status string plus three optional strings, each of which may be null.
 */
package com.alvotro.tablet.data.api

data class HealthResponse(
    val status: String,
    val version: String?,
    val db: String?,
    val ble: String?
)

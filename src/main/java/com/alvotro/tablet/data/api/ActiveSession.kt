/*
 * Session record with optional start time, user, heart rate, effort and calories.
 */
package com.alvotro.tablet.data.api

data class ActiveSession(
    val id: Int,
    val startTime: String?,
    val userId: Int?,
    val hr: Int?,
    val effort: Int?,
    val calories: Int?
)

/*
 * Groups five non-null integer summary values in one immutable record, compared by value.
 */
package com.alvotro.tablet.data.api

data class EndSessionResponse(
    val duration: Int,
    val avgHR: Int,
    val maxHR: Int,
    val calories: Int,
    val avgEffort: Int
)

/*
 * Immutable workout totals and history; with no arguments, every number is zero and hrHistory is
 * empty.
 */
package com.alvotro.tablet.viewmodel

data class WorkoutSummary(
    val duration:   Int = 0,
    val avgHR:      Int = 0,
    val maxHR:      Int = 0,
    val calories:   Int = 0,
    val avgEffort:  Int = 0,
    val hrHistory:  List<HrHistoryPoint> = emptyList(),
)

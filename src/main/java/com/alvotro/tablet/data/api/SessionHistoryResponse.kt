package com.alvotro.tablet.data.api

/**
 * Groups a list of HrHistoryPoint records under one integer session id.
 */
data class SessionHistoryResponse(
    val sessionId: Int,
    val data: List<HrHistoryPoint>
)

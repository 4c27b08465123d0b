/*
 * Groups a list of HrDataPoint records under one integer session id.
 */
package com.alvotro.tablet.data.api

data class HrSubmitRequest(val sessionId: Int, val data: List<HrDataPoint>)

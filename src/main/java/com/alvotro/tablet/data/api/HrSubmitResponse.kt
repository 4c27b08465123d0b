/*
 * Carries a required success flag and a count that may be null.
 */
package com.alvotro.tablet.data.api

data class HrSubmitResponse(val success: Boolean, val count: Int?)

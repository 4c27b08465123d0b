/*
 * Pairs an Int field hr with a Long field ts in one immutable, value-compared record.
 */
package com.alvotro.tablet.data.api

data class HrDataPoint(val hr: Int, val ts: Long)

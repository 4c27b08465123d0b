/*
 * Pairs two Int fields, t and hr, in one immutable, value-compared record.
 */
package com.alvotro.tablet.data.api

data class HrHistoryPoint(val t: Int, val hr: Int)

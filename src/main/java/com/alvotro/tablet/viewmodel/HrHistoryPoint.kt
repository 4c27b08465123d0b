/*
 * An immutable pair of integers t and hr, compared field by field.
 */
package com.alvotro.tablet.viewmodel

data class HrHistoryPoint(val t: Int, val hr: Int)

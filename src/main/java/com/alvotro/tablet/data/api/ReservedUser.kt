package com.alvotro.tablet.data.api

/**
 * Pairs an integer id with a required name in a value-compared record.
 */
data class ReservedUser(
    val id: Int,
    val name: String
)

/*
 * User profile data; every field except id is nullable and may be absent.
 */
package com.alvotro.tablet.data.api

data class UserInfo(
    val id: Int,
    val name: String?,
    val firstName: String?,
    val age: Int?,
    val gender: String?,
    val weight: Float?
)

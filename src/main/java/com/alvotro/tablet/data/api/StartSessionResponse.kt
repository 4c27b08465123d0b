/*
 * Gson-parsed reply carrying a session id; only sessionId is non-nullable, and the JSON key class
 * fills classInfo.
 */
package com.alvotro.tablet.data.api

import com.google.gson.annotations.SerializedName

data class StartSessionResponse(
    val sessionId: Int,
    val user: UserInfo?,
    val sensor: String?,
    @SerializedName("class")
    val classInfo: ClassInfo?
)

/*
 * Gson-parsed session state whose fields are all nullable, so callers must handle any missing
 * part.
 */
package com.alvotro.tablet.data.api

import com.google.gson.annotations.SerializedName

/**
 * The JSON key class fills classInfo.
 */
data class SessionStateResponse(
    val session: ActiveSession?,
    @SerializedName("class")
    val classInfo: ClassInfo?,
    val nextClass: ClassInfo?,
    val equipment: Equipment?,
    val sensor: String?,
    val reservedUser: ReservedUser?,
    val showNextClassMinutes: Int?,
    val calorieMultiplierMale: Float?,
    val calorieMultiplierFemale: Float?
)

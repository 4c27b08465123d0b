/*
 * Converts one profile to and from a JSON object whose six keys match its fields, so toJson's
 * output read back by fromJson gives an equal profile.
 */
package com.alvotro.tablet.data.repository

import org.json.JSONObject

/**
 * A local-mode user profile, stored by ProfileRepository as one object of its JSON array.
 */
data class Profile(
    val id: String,
    val name: String,
    val age: Int,
    val height: Int,
    val weight: Int,
    val gender: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("age", age)
        .put("height", height)
        .put("weight", weight)
        .put("gender", gender)

    companion object {
        // A missing key makes these org.json getters throw JSONException instead of using a
        // default.
        fun fromJson(json: JSONObject): Profile = Profile(
            id = json.getString("id"),
            name = json.getString("name"),
            age = json.getInt("age"),
            height = json.getInt("height"),
            weight = json.getInt("weight"),
            gender = json.getString("gender")
        )
    }
}

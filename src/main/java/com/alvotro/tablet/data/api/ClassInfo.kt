/*
 * Class schedule entry whose fields are all nullable, tolerating any missing keys.
 */
package com.alvotro.tablet.data.api

data class ClassInfo(
    val id: Int?,
    val classId: Int?,
    val className: String?,
    val instructor: String?,
    val startTime: String?,
    val durationMinutes: Int?
)

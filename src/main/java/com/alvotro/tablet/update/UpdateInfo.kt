package com.alvotro.tablet.update

/**
 * Read by Gson from the admin server's update answer; url points at the APK itself.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String
)

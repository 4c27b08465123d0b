/*
 * Admin reply for one device: local URL, settings and screen name.
 */
package com.alvotro.tablet.data.api

data class AdminSettingsResponse(
    val localUrl: String?,
    val settings: AdminSettings?,
    val screenName: String?
)

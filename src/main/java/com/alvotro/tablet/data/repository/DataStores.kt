package com.alvotro.tablet.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Two preference stores, one file each: the app settings and the local profiles. The delegates
 * keep one instance per process, as DataStore requires.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "settings")
private val Context.profilesDataStore by preferencesDataStore(name = "profiles")

internal fun getDataStore(context: Context): DataStore<Preferences> = context.settingsDataStore

internal fun Context.getProfileDataStore(): DataStore<Preferences> = profilesDataStore

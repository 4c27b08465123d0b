/*
 * Retrofit client for the admin server, keyed by gym ID: it fetches a server URL as plain text,
 * the settings for one device and the update info. The create call builds a fresh client each
 * time, with 10 second connect and read limits.
 */
package com.alvotro.tablet.data.api

import com.alvotro.tablet.update.UpdateInfo

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

interface AdminApiService {
    /**
     * The body is returned as a raw String because the scalars converter is registered before
     * Gson.
     */
    @GET("{gymId}")
    suspend fun getServerUrl(@Path("gymId") gymId: String): Response<String>

    /**
     * Settings are looked up per device under the gym, as gymId/androidId.
     */
    @GET("{gymId}/{androidId}")
    suspend fun getSettings(
        @Path("gymId") gymId: String,
        @Path("androidId") androidId: String
    ): Response<AdminSettingsResponse>

    @GET("{gymId}/update")
    suspend fun getUpdateInfo(@Path("gymId") gymId: String): Response<UpdateInfo>

    companion object {
        fun create(baseUrl: String): AdminApiService {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            
            // Retrofit rejects a base URL that has a path but no trailing slash. So a base ending
            // in gyms becomes gyms/, and {gymId} resolves beneath it instead of replacing the last
            // segment.
            val safeBase = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
            
            // Converter order matters: scalars must come first so the String replies are not
            // parsed as JSON.
            return Retrofit.Builder()
                .baseUrl(safeBase)
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AdminApiService::class.java)
        }
    }
}

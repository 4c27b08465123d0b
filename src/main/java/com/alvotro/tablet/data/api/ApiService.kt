/*
 * Retrofit API of the session server covering login, health check, session state and history,
 * start, heart-rate submission, end and a BLE fallback action. Each session call takes its
 * Authorization header value from the caller, so the service itself holds no token. Request and
 * response bodies are JSON converted by Gson.
 */
package com.alvotro.tablet.data.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @GET("health")
    suspend fun health(): Response<HealthResponse>

    /**
     * The header string is sent exactly as the caller gives it, and no scheme prefix is added
     * here.
     */
    @GET("api/session")
    suspend fun getSession(@Header("Authorization") auth: String): Response<SessionStateResponse>

    /**
     * sessionId goes in the query string, so 42 yields api/session/history?sessionId=42.
     */
    @GET("api/session/history")
    suspend fun getSessionHistory(
        @Header("Authorization") auth: String,
        @Query("sessionId") sessionId: Int
    ): Response<SessionHistoryResponse>

    /**
     * Start has no body; the server identifies the caller from the Authorization header alone.
     */
    @POST("api/session/start")
    suspend fun startSession(@Header("Authorization") auth: String): Response<StartSessionResponse>

    @POST("api/session/hr")
    suspend fun submitHr(
        @Header("Authorization") auth: String,
        @Body request: HrSubmitRequest
    ): Response<HrSubmitResponse>

    @POST("api/session/end")
    suspend fun endSession(
        @Header("Authorization") auth: String,
        @Body request: EndSessionRequest
    ): Response<EndSessionResponse>

    @POST("api/ble")
    suspend fun bleFallback(
        @Header("Authorization") auth: String,
        @Body request: BleRequest
    ): Response<BleResponse>

    companion object {
        fun create(baseUrl: String): ApiService {
            // HEADERS level logs no payloads, so login credentials and tokens in bodies stay out of
            // the log.
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.HEADERS
                // Keep auth tokens out of the log
                redactHeader("Authorization")
            }
            // Connecting fails after 10 s, while reads and writes may take up to 30 s each, longer
            // than the admin client's 10 s read limit.
            val client = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            // Ensure trailing slash so @POST("api/...") paths resolve correctly
            val safeBase = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

            // Only Gson is registered, so unlike the admin client every reply here must be JSON.
            return Retrofit.Builder()
                .baseUrl(safeBase)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}

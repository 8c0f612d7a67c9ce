/*
 * Declares Retrofit suspend endpoints resolved against the base URL: a POST that sends a map as
 * its body, and a GET for the user profile.
 */
package com.solnotro.carerecord.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 业务接口定义。
 * 请求体使用 Map。
 */
interface ApiService {

    @POST("common/submit")
    suspend fun submit(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    @GET("user/profile")
    suspend fun getUserProfile(): ApiResponse<Any?>
}

/*
 * Declares Retrofit suspend calls to request a verification code, log in with phone and code, and
 * fetch the current user, whose data may be null.
 */
package com.solnotro.carerecord.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 鉴权相关接口。
 */
interface AuthApiService {

    @POST("auth/login/v2")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>

    @POST("auth/send_code/v2")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<SendCodeData>

    /** 当前用户信息 /api/auth/me/v2 */
    @GET("auth/me/v2")
    suspend fun me(): ApiResponse<UserInfo?>
}

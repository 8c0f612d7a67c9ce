/*
 * Builds the one Retrofit client of the app at start-up (App.onCreate) and hands out the two API
 * interfaces. OkHttp carries ApiConfig's timeouts and User-Agent, and adds
 * "Authorization: Bearer <token>" to a request whenever UserPrefs holds a token; the token is read
 * per request, so a login or logout takes effect on the next call. The base URL is ApiConfig's,
 * unless the Java system property carerecord.api.baseUrl names another address (read at init).
 */
package com.solnotro.carerecord.net.http

import android.content.Context
import com.solnotro.carerecord.net.api.ApiConfig
import com.solnotro.carerecord.net.api.ApiService
import com.solnotro.carerecord.net.api.AuthApiService
import com.solnotro.carerecord.util.UserPrefs
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络入口：初始化 Retrofit，提供鉴权接口与业务接口。
 */
object NetworkManager {

    /** 覆盖 BaseUrl 的系统属性（如指向本机替身服务 http://127.0.0.1:8080/api/） */
    const val PROPERTY_BASE_URL = "carerecord.api.baseUrl"

    /** 鉴权接口：发送验证码、登录、当前用户 */
    lateinit var authApiService: AuthApiService
        private set

    /** 业务接口 */
    lateinit var apiService: ApiService
        private set

    /** 在 Application 中调用一次。 */
    fun init(context: Context, isDebug: Boolean) {
        val override = System.getProperty(PROPERTY_BASE_URL)
        val baseUrl = if (override.isNullOrBlank()) ApiConfig.currentBaseUrl(isDebug) else override.trim()

        val client = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                    .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
                UserPrefs.accessToken?.let {
                    builder.header(ApiConfig.HEADER_AUTHORIZATION, ApiConfig.BEARER_PREFIX + it)
                }
                chain.proceed(builder.build())
            }
            .build()

        // Retrofit requires the base URL to end with "/", so an override without one gets it.
        val retrofit = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        authApiService = retrofit.create(AuthApiService::class.java)
        apiService = retrofit.create(ApiService::class.java)
    }
}

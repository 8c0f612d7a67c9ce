/*
 * Centralizes the network constants: business success codes, the Authorization header with its
 * Bearer prefix, and the User-Agent header with its default value. It also holds the connect,
 * read, write and whole-call timeouts in seconds, and the base URLs. isSuccessV2 accepts code 0, 1
 * or 200, so a null code counts as failure.
 */
package com.solnotro.carerecord.net.api

/**
 * 网络配置：统一请求头与连接/读取/写入 超时时间。
 */
object ApiConfig {
    /** 业务 code=0 表示成功 */
    const val CODE_SUCCESS = 0

    /** 业务 code=1 表示成功（v2 等） */
    const val CODE_SUCCESS_V2 = 1

    /** 业务 code=200 表示成功（v2 等） */
    const val CODE_HTTP_OK = 200

    /** 是否本次响应算成功（code 为 0、1 或 200） */
    fun isSuccessV2(code: Int?): Boolean =
        code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK

    /** 请求头：Authorization */
    const val HEADER_AUTHORIZATION = "Authorization"

    /** 鉴权时请求头值前缀：Authorization: Bearer <accessToken> */
    const val BEARER_PREFIX = "Bearer "

    /** 连接超时（秒） */
    const val CONNECT_TIMEOUT_SECONDS = 10L

    /** 读取超时（秒） */
    const val READ_TIMEOUT_SECONDS = 15L

    /** 写入超时（秒） */
    const val WRITE_TIMEOUT_SECONDS = 15L

    /** 单次请求总超时（秒） */
    const val CALL_TIMEOUT_SECONDS = 30L

    /** 请求头：User-Agent */
    const val HEADER_USER_AGENT = "User-Agent"

    /** 默认 User-Agent */
    const val USER_AGENT_DEFAULT = "CareRecord/1.0 (com.zhanan.fuhulicarebox; Android)"

    /** 正式环境 BaseUrl */
    const val RELEASE_BASE_URL = "https://care.example/api/"

    /** 调试环境 BaseUrl */
    const val DEBUG_BASE_URL = "https://care.example/api/"

    /**
     * Chooses the base URL by the debug flag. Both constants hold the same URL, so either branch
     * gives the same address.
     */
    fun currentBaseUrl(isDebug: Boolean): String =
        if (isDebug) DEBUG_BASE_URL else RELEASE_BASE_URL

    /** 默认 BaseUrl */
    const val BASE_URL = "https://care.example/api/"
}

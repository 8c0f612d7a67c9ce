/*
 * The envelope every endpoint answers with: a business code (success per ApiConfig.isSuccessV2),
 * a message, and the payload. Fields are nullable because the server may leave any of them out.
 */
package com.solnotro.carerecord.net.api

import com.google.gson.annotations.SerializedName

/**
 * 接口统一返回体：code / msg / data。
 */
data class ApiResponse<T>(
    @SerializedName("code") val code: Int? = null,
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("data") val data: T? = null
)

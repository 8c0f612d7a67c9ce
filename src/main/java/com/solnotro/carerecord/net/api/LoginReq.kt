package com.solnotro.carerecord.net.api

import com.google.gson.annotations.SerializedName

/** 登录请求体：手机号 + 验证码 */
data class LoginReq(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String
)

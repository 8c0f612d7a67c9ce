package com.solnotro.carerecord.net.api

import com.google.gson.annotations.SerializedName

/** 用户信息（登录接口 data.user 及 /auth/me/v2 返回的 data） */
data class UserInfo(
    @SerializedName("id") val id: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    /** 后端用户 id（数值） */
    @SerializedName("user_id") val userId: Long? = null
)

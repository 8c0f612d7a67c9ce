package com.solnotro.carerecord.net.api

import com.google.gson.annotations.SerializedName

/** data 内：token_type、access_token、user */
data class LoginData(
    @SerializedName("user") val user: UserInfo? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null
)

package com.solnotro.carerecord.net.api

import com.google.gson.annotations.SerializedName

/** 发送验证码成功 data */
data class SendCodeData(@SerializedName("success") val success: Boolean? = null)

/*
 * Carries a business error code and message taken from an API response. The one-argument
 * constructor leaves the code null.
 */
package com.solnotro.carerecord.net.api

/**
 * 接口业务错误：来自接口返回的 code/msg。
 */
class ApiException(
    val errorCode: Int?,
    val errorMessage: String
) : RuntimeException(errorMessage) {

    constructor(errorMessage: String) : this(null, errorMessage)

    override fun toString() = "ApiException(code=$errorCode, message=$errorMessage)"
}

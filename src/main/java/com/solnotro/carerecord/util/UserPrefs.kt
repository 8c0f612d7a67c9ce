/*
 * Stores the login session as six separate MMKV string entries. saveLogin writes them, clear
 * removes all of them, and each getter reads MMKV on every access with nothing cached in memory,
 * so a new login or a logout shows up at once.
 */
package com.solnotro.carerecord.util

import com.solnotro.carerecord.net.api.UserInfo

/**
 * 用户会话本地持久化（基于 MMKV）：access_token、token_type 与用户信息。
 */
object UserPrefs {

    private const val KEY_ACCESS_TOKEN = "user_access_token"
    private const val KEY_TOKEN_TYPE = "user_token_type"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"
    private const val KEY_AVATAR = "user_avatar"

    /** 是否已登录（有效 access_token） */
    fun isLoggedIn(): Boolean {
        // Logged-in state depends only on a non-empty token; the user fields may still be
        // empty strings.
        return !accessToken.isNullOrEmpty()
    }

    /** access_token，无则 null */
    val accessToken: String?
        get() = MMKVStore.getString(KEY_ACCESS_TOKEN).takeIf { it.isNotEmpty() }

    /** token_type，缺省 "bearer" */
    val tokenType: String
        get() = MMKVStore.getString(KEY_TOKEN_TYPE).ifEmpty { "bearer" }

    val userId: String
        get() = MMKVStore.getString(KEY_USER_ID)

    fun getUserPhone(): String = MMKVStore.getString(KEY_USER_PHONE)

    val nickname: String
        get() = MMKVStore.getString(KEY_NICKNAME)

    val avatar: String
        get() = MMKVStore.getString(KEY_AVATAR)

    /** 落盘 token + 用户信息 */
    fun saveLogin(accessToken: String, tokenType: String?, user: UserInfo?) {
        MMKVStore.putString(KEY_ACCESS_TOKEN, accessToken)
        MMKVStore.putString(KEY_TOKEN_TYPE, tokenType ?: "bearer")
        // With a null user only the token entries are written, and user fields saved by an earlier
        // login stay as they were.
        user?.let {
            // Prefers the string id, falls back to the numeric userId as text, and stores an empty
            // string when both are null.
            MMKVStore.putString(KEY_USER_ID, it.id ?: it.userId?.toString().orEmpty())
            MMKVStore.putString(KEY_USER_PHONE, it.phone ?: "")
            MMKVStore.putString(KEY_NICKNAME, it.nickname ?: "")
            MMKVStore.putString(KEY_AVATAR, it.avatar ?: "")
        }
    }

    /** 清空本地会话。 */
    fun clear() {
        MMKVStore.remove(KEY_ACCESS_TOKEN)
        MMKVStore.remove(KEY_TOKEN_TYPE)
        MMKVStore.remove(KEY_USER_ID)
        MMKVStore.remove(KEY_USER_PHONE)
        MMKVStore.remove(KEY_NICKNAME)
        MMKVStore.remove(KEY_AVATAR)
    }

    /** 11 位数字手机号保留前 3 后 4 位，脱敏展示。 */
    fun maskPhone(raw: String?): String {
        if (raw.isNullOrEmpty()) return "未绑定"
        // Only an 11-character all-digit string is masked, e.g. 13812345678 becomes 138****5678;
        // any other value, such as one with a country prefix, comes back unchanged.
        if (raw.length == 11 && raw.all { it.isDigit() }) {
            return raw.substring(0, 3) + "****" + raw.substring(7)
        }
        return raw
    }
}

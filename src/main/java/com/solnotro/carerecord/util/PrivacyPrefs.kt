/*
 * Keeps the privacy-consent flag in MMKVStore; it reads false until markAgreed, and reset removes
 * the key so it reads false again.
 */
package com.solnotro.carerecord.util

/**
 * 本机维度的「隐私政策同意」状态。
 */
object PrivacyPrefs {

    private const val KEY_PRIVACY_AGREED = "is_privacy_agreed"

    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)

    fun markAgreed() {
        MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
    }

    /** 清除同意状态 */
    fun reset() {
        MMKVStore.remove(KEY_PRIVACY_AGREED)
    }
}

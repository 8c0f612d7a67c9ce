/*
 * The one key-value store of the app: thin typed calls over MMKV's default instance, which
 * App.onCreate initialises before any screen runs. A missing key reads as the given default.
 */
package com.solnotro.carerecord.util

import com.tencent.mmkv.MMKV

/**
 * MMKV 读写封装。
 */
object MMKVStore {

    private val mmkv: MMKV
        get() = MMKV.defaultMMKV() ?: error("MMKV.initialize has not run")

    fun getString(key: String, default: String = ""): String = mmkv.decodeString(key, default) ?: default

    fun putString(key: String, value: String) {
        mmkv.encode(key, value)
    }

    fun getInt(key: String, default: Int = 0): Int = mmkv.decodeInt(key, default)

    fun putInt(key: String, value: Int) {
        mmkv.encode(key, value)
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = mmkv.decodeBool(key, default)

    fun putBoolean(key: String, value: Boolean) {
        mmkv.encode(key, value)
    }

    fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }

    fun contains(key: String): Boolean = mmkv.containsKey(key)
}

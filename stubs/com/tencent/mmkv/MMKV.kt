/*
 * Stand-in for Tencent's MMKV key-value store, whose native library is built for Android devices
 * only and cannot load on the JVM host (Robolectric) that runs this app here. It keeps the members
 * that App and MMKVStore call and persists for real in the app's SharedPreferences.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun containsKey(key: String): Boolean = prefs.contains(key)

    companion object {
        private var default: MMKV? = null

        /** Opens the default store in the given context's files; returns its name. */
        @JvmStatic
        fun initialize(context: Context): String {
            default = MMKV(context.applicationContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
            return "mmkv.default"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV? = default
    }
}

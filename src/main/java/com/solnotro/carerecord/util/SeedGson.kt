/*
 * The one Gson instance SeedStore uses to turn the bundled asset arrays into store lists.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson

/**
 * 种子数据解析用的 Gson。
 */
object SeedGson {
    val gson: Gson = Gson()
}

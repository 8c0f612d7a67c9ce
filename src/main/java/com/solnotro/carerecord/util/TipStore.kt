/*
 * Keeps the home-screen tip list as one Gson JSON string in MMKVStore and chooses which tip to
 * show. today() and nextOne() share two stored values: the date key of the last pick and the
 * picked index. The first call on a new day seeds the index from stableIndex, so the same tip
 * shows on every launch that day, and nextOne() moves it forward by one and wraps at the end of
 * the list.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 首页「今日一小贴」的 MMKV 持久化。
 *
 * 选题逻辑确定性：每天固定取第 (hash(今天日期) % size) 条；[nextOne] 在此基础上
 * 每次取下一条，循环整个列表。
 */
object TipStore {

    private const val KEY_TIP_LIST = "home_tip_list"
    private const val KEY_TIP_PICK_DATE = "home_tip_pick_date"
    private const val KEY_TIP_PICK_INDEX = "home_tip_pick_index"

    data class HomeTip(
        val id: String,
        val title: String,
        val desc: String = "",
        val icon: String = ""
    )

    fun getAll(): List<HomeTip> {
        val json = MMKVStore.getString(KEY_TIP_LIST, "[]")
        return try {
            val type = object : TypeToken<List<HomeTip>>() {}.type
            // A stored literal "null" makes Gson return null, which the elvis turns into an empty
            // list; malformed JSON reaches the catch and also gives an empty list.
            Gson().fromJson<List<HomeTip>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveAll(list: List<HomeTip>) {
        MMKVStore.putString(KEY_TIP_LIST, Gson().toJson(list))
    }

    fun count(): Int = getAll().size

    /** 今天的贴士（沿用 MMKV，同一天多次启动不变） */
    fun today(): HomeTip? {
        val list = getAll()
        if (list.isEmpty()) return null
        val dateKey = DateUtil.todayKey()
        val pickedDate = MMKVStore.getString(KEY_TIP_PICK_DATE)
        if (pickedDate != dateKey) {
            MMKVStore.putString(KEY_TIP_PICK_DATE, dateKey)
            MMKVStore.putInt(KEY_TIP_PICK_INDEX, stableIndex(dateKey, list.size))
        }
        // The modulo covers an index stored while the list was longer, e.g. a stored 7 with 5 tips
        // now shows tip 2.
        return list[MMKVStore.getInt(KEY_TIP_PICK_INDEX, 0) % list.size]
    }

    /** 同一天内循环用：每次调用取下一条，列表末尾回到首条 */
    fun nextOne(): HomeTip? {
        val list = getAll()
        if (list.isEmpty()) return null
        val dateKey = DateUtil.todayKey()
        var idx = if (MMKVStore.getString(KEY_TIP_PICK_DATE) == dateKey) {
            MMKVStore.getInt(KEY_TIP_PICK_INDEX, 0)
        } else {
            val base = stableIndex(dateKey, list.size)
            MMKVStore.putString(KEY_TIP_PICK_DATE, dateKey)
            MMKVStore.putInt(KEY_TIP_PICK_INDEX, base)
            base
        }
        // The step happens before the read, so the first nextOne() on a new day skips the day's
        // base tip: base 3 of 5 returns tip 4.
        idx = (idx + 1) % list.size
        MMKVStore.putInt(KEY_TIP_PICK_INDEX, idx)
        return list[idx]
    }

    private fun stableIndex(day: String, size: Int): Int {
        if (size <= 0) return 0
        val h = day.hashCode()
        // The hash is made positive before the modulo, e.g. a hash of -17 with 5 tips gives 17 % 5
        // = 2.
        return (if (h < 0) -h else h) % size
    }
}

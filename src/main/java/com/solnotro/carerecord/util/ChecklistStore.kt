/*
 * Keeps the ticks of the standard care flows per day: for each day key (DateUtil.todayKey) one
 * JSON list in MMKVStore holds the keys of the ticked items, such as "morning_1". A new day starts
 * with no ticks because it reads a different key. The care-flow note is kept per day beside it.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 标准照护流程打卡（按天保存）。
 */
object ChecklistStore {

    private const val KEY_PREFIX_CHECKED = "care_flow_checked_"
    private const val KEY_PREFIX_NOTE = "care_flow_note_"

    /** 今日已勾选的条目 key 列表。 */
    fun getTodayChecked(): List<String> {
        val json = MMKVStore.getString(KEY_PREFIX_CHECKED + DateUtil.todayKey(), "[]")
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    fun setChecked(itemKey: String, checked: Boolean) {
        val list = getTodayChecked().toMutableList()
        list.remove(itemKey)
        if (checked) list.add(itemKey)
        MMKVStore.putString(KEY_PREFIX_CHECKED + DateUtil.todayKey(), Gson().toJson(list))
    }

    /** 今日所有流程合计已勾选的条数（"我的"页状态行读取）。 */
    fun getTotalCheckedCount(): Int = getTodayChecked().size

    fun getTodayNote(): String = MMKVStore.getString(KEY_PREFIX_NOTE + DateUtil.todayKey(), "")

    fun saveTodayNote(note: String) {
        MMKVStore.putString(KEY_PREFIX_NOTE + DateUtil.todayKey(), note)
    }
}

/*
 * Stores the care plan, a list of named care items each tied to a period of the day, as one JSON
 * list in MMKVStore in the order they were added. Every change reads the full list, edits a copy
 * and writes it back; a corrupt store reads as empty.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 照护计划本地存储。
 */
object CarePlanStore {

    private const val KEY_CARE_PLAN_LIST = "care_plan_list"

    /** period 保存的是时段名称（早晨 / 白天 / 晚上）。 */
    data class CareItem(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val period: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAll(): List<CareItem> {
        val json = MMKVStore.getString(KEY_CARE_PLAN_LIST, "[]")
        return try {
            val type = object : TypeToken<List<CareItem>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveList(list: List<CareItem>) {
        MMKVStore.putString(KEY_CARE_PLAN_LIST, Gson().toJson(list))
    }

    fun add(item: CareItem) {
        val list = getAll().toMutableList()
        list.add(item)
        saveList(list)
    }

    fun delete(id: String) {
        val list = getAll().toMutableList()
        list.removeAll { it.id == id }
        saveList(list)
    }
}

/*
 * Stores the diet, sleep and pain records of the wellness screen as one JSON list in MMKVStore,
 * newest first. The three kinds share one record class told apart by type; a record fills only
 * the fields of its kind. A corrupt store reads as empty.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 饮食 / 睡眠 / 疼痛记录本地存储。
 */
object DietWellnessStore {

    private const val KEY_WELLNESS_LIST = "diet_wellness_list"

    const val TYPE_DIET = "diet"
    const val TYPE_SLEEP = "sleep"
    const val TYPE_PAIN = "pain"

    data class WellnessRecord(
        val id: String = UUID.randomUUID().toString(),
        val type: String,
        val meal: String = "",
        val appetite: String = "",
        val content: String = "",
        val waterMl: Int = 0,
        val sleepQuality: String = "",
        val sleepHours: Float = 0f,
        val painPart: String = "",
        val painLevel: Int = 0,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAll(): List<WellnessRecord> {
        val json = MMKVStore.getString(KEY_WELLNESS_LIST, "[]")
        return try {
            val type = object : TypeToken<List<WellnessRecord>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    fun add(record: WellnessRecord) {
        val list = getAll().toMutableList()
        list.add(0, record)
        MMKVStore.putString(KEY_WELLNESS_LIST, Gson().toJson(list))
    }

    /** 最近 [limit] 条，新的在前。 */
    fun getRecent(limit: Int): List<WellnessRecord> = getAll().take(limit)
}

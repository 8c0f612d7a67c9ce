/*
 * Keeps blood-pressure and glucose readings as one JSON list under a single MMKV key and answers
 * date-based queries over it. Every query reads and parses the whole list. Adds and deletes load
 * the list, change it in memory and write all of it back. Days are compared as yyyy-MM-dd strings
 * built with SimpleDateFormat in the device's default time zone, so a reading belongs to the local
 * calendar day of its createdAt.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

object VitalsStore {

    private const val KEY_VITALS_LIST = "vitals_record_list"
    /**
     * Type tags stored in VitalItem.type; getVitalsByType matches them as exact strings.
     */
    const val TYPE_BP = "bp"
    const val TYPE_GLUCOSE = "glucose"

    /**
     * The id and createdAt defaults are evaluated on each construction, so a new item gets a fresh
     * UUID and the current time unless the caller passes them in.
     */
    data class VitalItem(
        val id: String = UUID.randomUUID().toString(),
        val type: String, // "bp" or "glucose"
        val systolic: Int? = null,
        val diastolic: Int? = null,
        val glucose: Float? = null,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllVitals(): List<VitalItem> {
        val json = MMKVStore.getString(KEY_VITALS_LIST, "[]")
        return try {
            val type = object : TypeToken<List<VitalItem>>() {}.type
            Gson().fromJson<List<VitalItem>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<VitalItem>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_VITALS_LIST, json)
    }

    fun addVital(item: VitalItem) {
        val list = getAllVitals().toMutableList()
        // Inserting at index 0 keeps the stored list newest-first by insertion order.
        // getHistoryByType still sorts by createdAt, so an item added later with an older
        // timestamp is placed by its timestamp.
        list.add(0, item) // put at the front
        saveList(list)
    }

    fun deleteVital(id: String) {
        val list = getAllVitals().toMutableList()
        // An unknown id removes nothing, but the list is still written back.
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getVitalsByType(type: String): List<VitalItem> {
        return getAllVitals().filter { it.type == type }
    }

    fun getTodayDateString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    private fun getDateString(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
    }

    fun isAnyVitalRecordedToday(): Boolean {
        val todayStr = getTodayDateString()
        return getAllVitals().any { getDateString(it.createdAt) == todayStr }
    }

    /**
     * 获取最近 7 天（含今天）某种类型的体征数据
     * 返回 Map，key 为日期字符串 (yyyy-MM-dd)，value 为 VitalItem（如果当天无数据则为 null）
     */
    fun getLast7DaysByType(type: String): LinkedHashMap<String, VitalItem?> {
        val result = LinkedHashMap<String, VitalItem?>()
        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // 计算 7 天范围
        calendar.add(Calendar.DAY_OF_YEAR, -6)
        // Moving back 6 days and then forward once per step yields seven keys from oldest to
        // today, and the LinkedHashMap keeps that order.
        for (i in 0..6) {
            val dateStr = sdf.format(calendar.time)
            result[dateStr] = null
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // 过滤并填充
        val allItems = getVitalsByType(type)
        // Loops over a copy of the keys while writing values back into the same map.
        for (dateStr in result.keys.toList()) {
            val dayItems = allItems.filter { getDateString(it.createdAt) == dateStr }
            // 若有多条，取最新的一条
            result[dateStr] = dayItems.maxByOrNull { it.createdAt }
        }
        return result
    }

    fun getTodayVitals(): List<VitalItem> {
        val todayStr = getTodayDateString()
        return getAllVitals().filter { getDateString(it.createdAt) == todayStr }
    }

    fun getHistoryByType(type: String): List<VitalItem> {
        // Returns a newly sorted copy, newest createdAt first, whatever the stored order.
        return getVitalsByType(type).sortedByDescending { it.createdAt }
    }
}

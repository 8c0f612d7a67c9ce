/*
 * Persists observation records as one JSON array under a single MMKVStore key, with Gson reading
 * and writing the whole list. Every add or delete reads the full list, changes it and writes it
 * all back, keeping it newest first. The today queries format each record's creation time as a
 * date in the default time zone and compare it with today's date.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 状态观察记录：存在本机 MMKV。
 */
object ObservationStore {

    private const val KEY_OBSERVATION_LIST = "observation_record_list"

    data class Observation(
        val id: String = UUID.randomUUID().toString(),
        val mood: String,
        val appetite: String,
        val activity: String,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis(),
    )

    fun getAll(): List<Observation> {
        val json = MMKVStore.getString(KEY_OBSERVATION_LIST, "[]")
        /**
         * A parse failure or a null parse result gives an empty list, so a corrupted value reads
         * as no records and the next add overwrites it.
         */
        return try {
            val type = object : TypeToken<List<Observation>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<Observation>) {
        MMKVStore.putString(KEY_OBSERVATION_LIST, Gson().toJson(list))
    }

    fun add(observation: Observation) {
        val list = getAll().toMutableList()
        // Inserting at index 0 keeps the list newest first, so todayObservation returns the latest
        // of today's records.
        list.add(0, observation)
        saveList(list)
    }

    fun delete(id: String) {
        val list = getAll().toMutableList()
        // Every record with this id is removed; an unknown id leaves the list unchanged, though it
        // is still written back.
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getCount(): Int = getAll().size

    /** 获取格式化的日期字符串 */
    private fun getDateString(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timestamp))
    }

    private fun getDateOnlyString(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
    }

    private fun getTodayDateString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /** 今天是否已有状态记录 */
    fun isRecordedToday(): Boolean {
        // Dates are compared as yyyy-MM-dd strings, so records at 23:59 and 00:01 fall on
        // different days; each call parses the whole stored list.
        val today = getTodayDateString()
        return getAll().any { getDateOnlyString(it.createdAt) == today }
    }

    /** 获取今天的状态记录（如果有） */
    fun todayObservation(): Observation? {
        val today = getTodayDateString()
        return getAll().firstOrNull { getDateOnlyString(it.createdAt) == today }
    }

    /** 将时间戳格式化为「年-月-日 时:分」 */
    fun getDateStringOf(timestamp: Long): String = getDateString(timestamp)
}

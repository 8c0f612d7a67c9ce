/*
 * Stores companion schedule entries as one JSON list in MMKVStore, newest first. Each entry
 * belongs to one day through its yyyyMMdd dateKey (the same keys DateUtil makes), so the list for
 * a day and today's list are plain filters over the whole list. A corrupt store reads as empty.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 陪伴排班本地存储.
 */
object ScheduleStore {

    private const val KEY_SCHEDULE_LIST = "schedule_entry_list"

    /**
     * role holds RoleType.label; id and createdAt default to a random UUID and the construction
     * time.
     */
    data class ScheduleEntry(
        val id: String = UUID.randomUUID().toString(),
        val dateKey: String,
        val caregiverName: String,
        val role: String = "",
        val shift: String = "",
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAll(): List<ScheduleEntry> {
        val json = MMKVStore.getString(KEY_SCHEDULE_LIST, "[]")
        return try {
            val type = object : TypeToken<List<ScheduleEntry>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveAll(list: List<ScheduleEntry>) {
        MMKVStore.putString(KEY_SCHEDULE_LIST, Gson().toJson(list))
    }

    fun add(entry: ScheduleEntry) {
        val list = getAll().toMutableList()
        // Inserting at index 0 keeps the stored list ordered newest first.
        list.add(0, entry)
        saveAll(list)
    }

    /** 某一天（yyyyMMdd）的排班，最新在前。 */
    fun getSchedules(dateKey: String): List<ScheduleEntry> =
        getAll().filter { it.dateKey == dateKey }

    fun getTodaySchedules(): List<ScheduleEntry> = getSchedules(DateUtil.todayKey())
}

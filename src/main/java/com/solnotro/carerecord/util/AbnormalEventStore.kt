/*
 * Stores abnormal event records as one JSON list in MMKVStore, newest first. Every add reads the
 * full list, inserts at the front and writes the whole list back. A record is pending until its
 * status is 已处理.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 异常事件登记存储。
 */
object AbnormalEventStore {
    private const val KEY_ABNORMAL_LIST = "abnormal_event_list"
    private const val STATUS_DONE = "已处理"

    data class AbnormalEventRecord(
        val id: String = UUID.randomUUID().toString(),
        val eventType: String,
        val status: String,
        val description: String,
        val followup: String = "",
        val createdAt: Long = System.currentTimeMillis(),
    )

    private fun getAllRecords(): List<AbnormalEventRecord> {
        val json = MMKVStore.getString(KEY_ABNORMAL_LIST, "[]")
        return try {
            val type = object : TypeToken<List<AbnormalEventRecord>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addRecord(record: AbnormalEventRecord) {
        val list = getAllRecords().toMutableList()
        list.add(0, record)
        MMKVStore.putString(KEY_ABNORMAL_LIST, Gson().toJson(list))
    }

    fun getCount(): Int = getAllRecords().size

    /** 未标记「已处理」的记录数。 */
    fun getPendingCount(): Int = getAllRecords().count { it.status != STATUS_DONE }
}

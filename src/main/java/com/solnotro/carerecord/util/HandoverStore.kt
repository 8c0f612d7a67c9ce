/*
 * Stores shift handover records as one JSON list in MMKVStore, newest first. Every change reads
 * the full list, edits a mutable copy and writes the whole list back. Count and reads go through
 * the same parse, so a corrupt store behaves as empty.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 换班交接记录本地存储.
 */
object HandoverStore {

    private const val KEY_HANDOVER_LIST = "handover_record_list"

    /**
     * id and createdAt default to a random UUID and the construction time; only keyPoints has no
     * default.
     */
    data class HandoverRecord(
        val id: String = UUID.randomUUID().toString(),
        val caregiverName: String = "",
        val keyPoints: String,
        val followup: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllRecords(): List<HandoverRecord> {
        val json = MMKVStore.getString(KEY_HANDOVER_LIST, "[]")
        return try {
            val type = object : TypeToken<List<HandoverRecord>>() {}.type
            // Missing or unparsable stored JSON, or a null parse, yields an empty list.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveList(list: List<HandoverRecord>) {
        MMKVStore.putString(KEY_HANDOVER_LIST, Gson().toJson(list))
    }

    fun addRecord(record: HandoverRecord) {
        val list = getAllRecords().toMutableList()
        // Inserting at index 0 keeps the stored list ordered newest first.
        list.add(0, record)
        saveList(list)
    }

    fun deleteRecord(id: String) {
        val list = getAllRecords().toMutableList()
        // Removes every record with that id; an unknown id leaves the list unchanged but it is
        // still rewritten.
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getCount(): Int = getAllRecords().size
}

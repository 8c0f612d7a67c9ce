/*
 * Keeps journal entries as one JSON list in MMKVStore, newest first. add trims the text, ignores
 * blank input and inserts new entries at the front. delete and the counters reread the whole list.
 * The today queries compare each entry's createdAt day key against DateUtil.todayKey().
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 日记本存储.
 */
object JournalStore {
    private const val KEY_JOURNAL_LIST = "journal_entry_list"

    data class JournalEntry(
        val id: String = UUID.randomUUID().toString(),
        val text: String,
        val moodKey: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAll(): List<JournalEntry> {
        val json = MMKVStore.getString(KEY_JOURNAL_LIST, "[]")
        return try {
            val type = object : TypeToken<List<JournalEntry>>() {}.type
            // A missing key, corrupt JSON or a null parse all give an empty list.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveAll(list: List<JournalEntry>) {
        MMKVStore.putString(KEY_JOURNAL_LIST, Gson().toJson(list))
    }

    fun add(text: String, moodKey: String = "") {
        val trimmed = text.trim()
        // Whitespace-only text is dropped without saving anything.
        if (trimmed.isEmpty()) return
        val list = getAll().toMutableList()
        list.add(0, JournalEntry(text = trimmed, moodKey = moodKey))
        saveAll(list)
    }

    fun delete(id: String) {
        // Drops every entry with a matching id and rewrites the list even when nothing matched.
        saveAll(getAll().filterNot { it.id == id })
    }

    fun count(): Int = getAll().size

    fun todayCount(): Int {
        val todayKey = DateUtil.todayKey()
        // Entries count as today's when their createdAt falls on the same day key, whatever the
        // time of day.
        return getAll().count { DateUtil.keyOf(it.createdAt) == todayKey }
    }

    fun todayLatest(): JournalEntry? {
        val todayKey = DateUtil.todayKey()
        // Since add inserts at the front, the first match is the most recently added entry from
        // today.
        return getAll().firstOrNull { DateUtil.keyOf(it.createdAt) == todayKey }
    }
}

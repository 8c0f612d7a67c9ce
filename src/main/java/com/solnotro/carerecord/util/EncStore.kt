/*
 * Keeps encouragement messages as a JSON list and shows one per day, storing the picked date and
 * index in MMKVStore. today, currentIndex and nextOne all go through resolveIndex. On the first
 * call of a new day, resolveIndex reseeds the index from a hash of the date key and writes it
 * back, so even reading can change storage. nextOne stores the advanced index, so later calls that
 * day keep returning that message.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object EncStore {
    private const val KEY_ENC_LIST = "encourage_list"
    private const val KEY_ENC_PICK_DATE = "encourage_pick_date"
    private const val KEY_ENC_PICK_INDEX = "encourage_pick_index"

    data class Encourage(
        val id: String,
        val text: String,
        val tag: String = ""
    )

    fun getAll(): List<Encourage> {
        val json = MMKVStore.getString(KEY_ENC_LIST, "[]")
        return try {
            val type = object : TypeToken<List<Encourage>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveAll(list: List<Encourage>) {
        MMKVStore.putString(KEY_ENC_LIST, Gson().toJson(list))
    }

    fun count(): Int = getAll().size

    fun total(): Int = count()

    fun today(): Encourage? {
        val all = getAll()
        if (all.isEmpty()) return null
        return all[resolveIndex(all)]
    }

    fun currentIndex(): Int {
        val all = getAll()
        if (all.isEmpty()) return 0
        // One-based position for display, with 0 meaning there are no messages.
        return resolveIndex(all) + 1
    }

    fun nextOne(): Encourage? {
        val all = getAll()
        if (all.isEmpty()) return null
        // Wraps around: with 5 messages and index 4, next is 0.
        val next = (resolveIndex(all) + 1) % all.size
        MMKVStore.putInt(KEY_ENC_PICK_INDEX, next)
        return all[next]
    }

    // On a new day the index is reseeded from the date; otherwise the stored index is reused.
    private fun resolveIndex(list: List<Encourage>): Int {
        if (list.isEmpty()) return 0
        val size = list.size
        val today = DateUtil.todayKey()
        val savedDate = MMKVStore.getString(KEY_ENC_PICK_DATE)

        if (savedDate != today) {
            MMKVStore.putString(KEY_ENC_PICK_DATE, today)
            val defaultIndex = defaultIndexOf(today, size)
            MMKVStore.putInt(KEY_ENC_PICK_INDEX, defaultIndex)
            return defaultIndex
        }
        
        val rawIndex = MMKVStore.getInt(KEY_ENC_PICK_INDEX, 0)
        // This and the next step keep the index between 0 and size minus 1 even if the stored
        // value is negative or the list has shrunk. For example, raw 7 with size 5 gives 2, and
        // raw -3 also gives 2.
        val remainder = rawIndex % size
        return (remainder + size) % size
    }

    private fun defaultIndexOf(day: String, size: Int): Int {
        if (size <= 0) return 0
        var h = day.hashCode()
        if (h < 0) h = -h
        return h % size
    }
}

/*
 * Stores drug cards as one JSON array under a single MMKVStore key. saveAll replaces the whole
 * list, and every read decodes all of it again.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object DrugPediaStore {
    private const val KEY_PEDIA_LIST = "drug_pedia_list"

    data class DrugCard(
        val id: String,
        val name: String,
        val alias: String = "",
        val dosage: String = "",
        val care: String = "",
        val watch: String = "",
        val color: String = "#F3E8FB"
    )

    fun getAll(): List<DrugCard> {
        val json = MMKVStore.getString(KEY_PEDIA_LIST, "[]")
        return try {
            val type = object : TypeToken<List<DrugCard>>() {}.type
            // If the key is absent the default "[]" is read, and unparsable JSON falls to the
            // catch, so callers get an empty list rather than an exception.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveAll(list: List<DrugCard>) {
        MMKVStore.putString(KEY_PEDIA_LIST, Gson().toJson(list))
    }

    fun count(): Int = getAll().size

    fun byId(id: String?): DrugCard? {
        // Null or empty ids return null without any lookup.
        if (id.isNullOrEmpty()) return null
        return getAll().find { it.id == id }
    }
}

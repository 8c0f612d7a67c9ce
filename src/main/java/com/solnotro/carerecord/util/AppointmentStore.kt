/*
 * Stores follow-up visits as one JSON list in MMKVStore, in the order they were added. The visit
 * date is kept as the yyyy-MM-dd text the user typed (already checked by AppointmentActivity), so
 * the screen decides what is upcoming and what is past. A corrupt store reads as empty.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 复诊预约本地存储。
 */
object AppointmentStore {

    private const val KEY_APPOINTMENT_LIST = "appointment_record_list"

    /** date 为 yyyy-MM-dd；其余字段可为空。 */
    data class Appointment(
        val id: String = UUID.randomUUID().toString(),
        val hospital: String = "",
        val department: String = "",
        val doctor: String = "",
        val date: String,
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAll(): List<Appointment> {
        val json = MMKVStore.getString(KEY_APPOINTMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<Appointment>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    private fun saveList(list: List<Appointment>) {
        MMKVStore.putString(KEY_APPOINTMENT_LIST, Gson().toJson(list))
    }

    fun add(appointment: Appointment) {
        val list = getAll().toMutableList()
        list.add(appointment)
        saveList(list)
    }
}

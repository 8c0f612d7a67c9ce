/*
 * Stores cognitive assessment records as one JSON array string in MMKVStore under a single key,
 * using Gson. Every change reads the whole list, edits it and writes it all back. A save puts the
 * new record first, so the stored list runs newest-first. If the stored text fails to parse, reads
 * return an empty list and the next save replaces the stored value. The object also holds the
 * eight-question catalog, maps a checked count to a level and checks records against today's date.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solnotro.carerecord.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * ============================================
 * ✨ 本地认知评估存储工具（MMKV）
 * ============================================
 */
object CognitiveAssessmentStore {

    private const val KEY_ASSESSMENT_LIST = "cognitive_assessment_list"

    /**
     * When omitted, id is a fresh random UUID and createdAt is the current time. totalScore and
     * level are stored as given and are not recomputed from checkedIds.
     */
    data class CognitiveAssessment(
        val id: String = UUID.randomUUID().toString(),
        val checkedIds: Set<Int>,
        val totalScore: Int,
        val level: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class Question(val id: Int, val titleRes: Int)

    /**
     * Built on first access. Each Question pairs a numeric id, which checkedIds refers to, with a
     * string resource id.
     */
    val QUESTIONS by lazy {
        listOf(
            Question(1, R.string.cognitive_q1_title),
            Question(2, R.string.cognitive_q2_title),
            Question(3, R.string.cognitive_q3_title),
            Question(4, R.string.cognitive_q4_title),
            Question(5, R.string.cognitive_q5_title),
            Question(6, R.string.cognitive_q6_title),
            Question(7, R.string.cognitive_q7_title),
            Question(8, R.string.cognitive_q8_title)
        )
    }

    fun getAllAssessments(): List<CognitiveAssessment> {
        // The "[]" default makes a missing key parse to an empty list rather than null.
        val json = MMKVStore.getString(KEY_ASSESSMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<CognitiveAssessment>>() {}.type
            // The elvis operator covers Gson returning null, for example for empty input.
            Gson().fromJson<List<CognitiveAssessment>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<CognitiveAssessment>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_ASSESSMENT_LIST, json)
    }

    fun saveAssessment(assessment: CognitiveAssessment) {
        val list = getAllAssessments().toMutableList()
        // Inserting at index 0 keeps the newest first. An id that is already stored is not checked
        // for, so duplicates are kept.
        list.add(0, assessment)
        saveList(list)
    }

    fun clearAssessments() {
        saveList(emptyList())
    }

    private fun formatDateTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun formatDateOnly(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun todayDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    fun isAssessedToday(): Boolean {
        val today = todayDateString()
        // Compares yyyy-MM-dd strings in the default time zone, so a record from 23:59 yesterday
        // does not count as today.
        return getAllAssessments().any { formatDateOnly(it.createdAt) == today }
    }

    fun getLatestAssessment(): CognitiveAssessment? {
        // Picks the record with the largest createdAt, so the result does not depend on list
        // order.
        return getAllAssessments().maxByOrNull { it.createdAt }
    }

    /**
     * Bands are 0–2 good, 3–5 mild decline and 6 or more marked decline, so 4 checked gives 轻度下降.
     */
    fun computeLevel(checkedCount: Int): String = when {
        checkedCount >= 6 -> "明显下降"
        checkedCount >= 3 -> "轻度下降"
        else -> "认知良好"
    }

    // 按勾选数量取等级，等同 computeLevel
    fun getLevelByCount(checkedCount: Int): String = computeLevel(checkedCount)

    /**
     * Gives yyyy-MM-dd HH:mm in the device's default locale.
     */
    fun formatSavedTime(timestamp: Long): String = formatDateTime(timestamp)
}

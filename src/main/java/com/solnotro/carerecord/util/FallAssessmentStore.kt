/*
 * Records fall-risk assessments as a JSON list in MMKVStore and derives daily status and risk
 * tiers from them. Each assessment holds the ids of the checked QUESTIONS, a score and a tier
 * label. saveAssessment reads the whole list, inserts the new entry at the front and writes
 * everything back. The other queries reread the stored list on every call.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solnotro.carerecord.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object FallAssessmentStore {
    private const val KEY_ASSESSMENT_LIST = "fall_assessment_list"

    data class FallAssessment(
        val id: String = UUID.randomUUID().toString(),
        val checkedIds: Set<Int>,
        val totalScore: Int,
        val riskLevel: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class Question(
        val id: Int,
        val titleRes: Int
    )

    /**
     * Built on first access. Ids 1 to 10 pair each question with its title string resource.
     */
    val QUESTIONS: List<Question> by lazy {
        listOf(
            Question(1, R.string.fall_q1_title),
            Question(2, R.string.fall_q2_title),
            Question(3, R.string.fall_q3_title),
            Question(4, R.string.fall_q4_title),
            Question(5, R.string.fall_q5_title),
            Question(6, R.string.fall_q6_title),
            Question(7, R.string.fall_q7_title),
            Question(8, R.string.fall_q8_title),
            Question(9, R.string.fall_q9_title),
            Question(10, R.string.fall_q10_title)
        )
    }

    fun getAllAssessments(): List<FallAssessment> {
        val json = MMKVStore.getString(KEY_ASSESSMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<FallAssessment>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<FallAssessment>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_ASSESSMENT_LIST, json)
    }

    fun saveAssessment(assessment: FallAssessment) {
        val currentList = getAllAssessments().toMutableList()
        currentList.add(0, assessment)
        saveList(currentList)
    }

    fun clearAssessments() {
        saveList(emptyList())
    }

    private fun getTodayDateString(): String {
        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }
    
    private fun getDateString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    fun isAssessedToday(): Boolean {
        val today = getTodayDateString()
        val list = getAllAssessments()
        // Compares calendar dates in the device's default time zone, so an entry saved at 23:59
        // yesterday does not count as today.
        return list.any { getDateString(it.createdAt) == today }
    }

    fun getLatestAssessment(): FallAssessment? {
        val list = getAllAssessments()
        // Picks the largest timestamp instead of trusting list order.
        return list.maxByOrNull { it.createdAt }
    }

    fun computeRiskLevel(checkedCount: Int): String {
        return when {
            // Branches are checked top down: 6 or more checked items give the first tier, 3 to 5
            // the second, and 0 to 2 the last. For example, 4 gives the second tier.
            checkedCount >= 6 -> "高危"
            checkedCount >= 3 -> "中危"
            else -> "低危"
        }
    }
}

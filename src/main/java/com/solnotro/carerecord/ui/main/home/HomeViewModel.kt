/*
 * Builds the home header line, a one-line status summary and the medication adherence percentage
 * by reading several stores synchronously. refreshAll runs once from init and must be called again
 * for the LiveData to pick up later store changes.
 */
package com.solnotro.carerecord.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solnotro.carerecord.util.JournalStore
import com.solnotro.carerecord.util.MedSafetyStore
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.MoodStampStore
import com.solnotro.carerecord.util.ProfileStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * HomeViewModel
 * 负责：首页头部日期/小本子、今日状态摘要与用药依从率的聚合。
 */
class HomeViewModel : ViewModel() {

    // ── 顶部副标题 ──
    private val _headerSubtitle = MutableLiveData<String>()
    val headerSubtitle: LiveData<String> = _headerSubtitle

    // ── 今日状态摘要 ──
    private val _summaryLabel = MutableLiveData<String>()
    val summaryLabel: LiveData<String> = _summaryLabel

    // ── 用药依从率（0~100） ──
    private val _medAdherenceProgress = MutableLiveData(0f)
    val medAdherenceProgress: LiveData<Float> = _medAdherenceProgress

    init {
        refreshAll()
    }

    /** 触发所有信息源重新计算。 */
    fun refreshAll() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // The header pairs the current date with the profile name, or with a fixed prompt string
        // when the profile is not filled.
        val profileName = if (ProfileStore.isProfileFilled()) ProfileStore.getName() else "点此补全小本子"
        _headerSubtitle.value = "$today · $profileName"

        val moodText = if (MoodStampStore.hasToday()) "今日情绪已记" else "情绪未记"
        val journalCount = JournalStore.todayCount()
        val medText = MedSafetyStore.getCompactStatusSummary()
        _summaryLabel.value = "$moodText · 日记 ${journalCount} 篇 · $medText"

        // 用药依从率：今日已服 / 今日应服, ×100
        val total = MedicineStore.getTodayTotalCount()
        val checked = MedicineStore.getTodayCheckedCount()
        // Checked doses over today's total, times 100: 3 of 4 gives 75.0 and 1 of 3 about 33.3. A
        // zero total yields 0 instead of dividing by zero.
        _medAdherenceProgress.value =
            if (total > 0) (checked * 100f / total) else 0f
    }
}

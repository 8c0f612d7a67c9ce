/*
 * Keeps the medicine list as one JSON list in MMKVStore and today's check-ins as a second JSON
 * list of "id|period" strings. The check-ins belong to the day key stored next to them: the first
 * read or write on another day finds a different key and starts from an empty list, so a check-in
 * holds only for the day it was made. Period keys are the four strings the screens pass: 早晨,
 * 午间, 晚间 and 睡前. Counts cover each medicine once per period it is scheduled in.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 服药清单与今日打卡存储。
 */
object MedicineStore {

    private const val KEY_MEDICINE_LIST = "medicine_list"
    private const val KEY_CHECKIN_DATE = "medicine_checkin_date"
    private const val KEY_CHECKIN_LIST = "medicine_checkin_list"

    /** 时段 key：与首页、服药页传入的字符串一致。 */
    private val PERIOD_KEYS = listOf("早晨", "午间", "晚间", "睡前")

    data class MedicineItem(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val dosage: String = "",
        val periodMorning: Boolean = false,
        val periodNoon: Boolean = false,
        val periodEvening: Boolean = false,
        val periodNight: Boolean = false,
        val days: String = "",
        val notes: String = "",
    )

    fun getMedicineList(): List<MedicineItem> {
        val json = MMKVStore.getString(KEY_MEDICINE_LIST, "[]")
        return try {
            val type = object : TypeToken<List<MedicineItem>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addMedicine(item: MedicineItem) {
        val list = getMedicineList().toMutableList()
        list.add(item)
        MMKVStore.putString(KEY_MEDICINE_LIST, Gson().toJson(list))
    }

    fun hasMedicines(): Boolean = getMedicineList().isNotEmpty()

    /** 该药是否排在此时段；未知时段 key 一律不排。 */
    private fun inPeriod(item: MedicineItem, periodKey: String): Boolean = when (periodKey) {
        "早晨" -> item.periodMorning
        "午间" -> item.periodNoon
        "晚间" -> item.periodEvening
        "睡前" -> item.periodNight
        else -> false
    }

    /** 该药所排的时段 key，按早晨 / 午间 / 晚间 / 睡前的顺序。 */
    fun scheduledPeriods(item: MedicineItem): List<String> = PERIOD_KEYS.filter { inPeriod(item, it) }

    private fun checkinKey(id: String, periodKey: String) = "$id|$periodKey"

    /** 今日打卡集合；存的日期不是今天时视为空。 */
    private fun todayCheckins(): MutableSet<String> {
        if (MMKVStore.getString(KEY_CHECKIN_DATE, "") != DateUtil.todayKey()) return mutableSetOf()
        val json = MMKVStore.getString(KEY_CHECKIN_LIST, "[]")
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            Gson().fromJson<List<String>>(json, type)?.toMutableSet() ?: mutableSetOf()
        } catch (e: Exception) {
            mutableSetOf()
        }
    }

    private fun saveTodayCheckins(set: Set<String>) {
        MMKVStore.putString(KEY_CHECKIN_DATE, DateUtil.todayKey())
        MMKVStore.putString(KEY_CHECKIN_LIST, Gson().toJson(set.toList()))
    }

    fun isPeriodChecked(id: String, periodKey: String): Boolean =
        todayCheckins().contains(checkinKey(id, periodKey))

    /** 切换某药某时段的今日打卡。 */
    fun toggleCheckin(id: String, periodKey: String) {
        val set = todayCheckins()
        val key = checkinKey(id, periodKey)
        if (!set.remove(key)) set.add(key)
        saveTodayCheckins(set)
    }

    /**
     * 整个时段一键打卡：该时段没有药时返回 null；全部已打卡则全部取消并返回 false，
     * 否则全部打上并返回 true。
     */
    fun togglePeriodCheckin(periodKey: String): Boolean? {
        val meds = getMedicineList().filter { inPeriod(it, periodKey) }
        if (meds.isEmpty()) return null
        val set = todayCheckins()
        val keys = meds.map { checkinKey(it.id, periodKey) }
        val allChecked = set.containsAll(keys)
        if (allChecked) set.removeAll(keys.toSet()) else set.addAll(keys)
        saveTodayCheckins(set)
        return !allChecked
    }

    /** 今日应服次数：每种药按其排的时段各计一次。 */
    fun getTodayTotalCount(): Int =
        getMedicineList().sumOf { m -> scheduledPeriods(m).size }

    /** 今日已服次数：只计现有药物在其所排时段的打卡。 */
    fun getTodayCheckedCount(): Int {
        val set = todayCheckins()
        return getMedicineList().sumOf { m ->
            scheduledPeriods(m).count { set.contains(checkinKey(m.id, it)) }
        }
    }

    fun isTodayAllChecked(): Boolean {
        val total = getTodayTotalCount()
        return total > 0 && getTodayCheckedCount() == total
    }
}

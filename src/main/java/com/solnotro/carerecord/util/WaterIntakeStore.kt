/*
 * Keeps today's water intake in millilitres in MMKVStore, next to the day key it belongs to. A
 * read on another day finds a different key and gives 0, so the total starts over each day.
 */
package com.solnotro.carerecord.util

/**
 * 今日饮水量存储（按天归零）。
 */
object WaterIntakeStore {
    private const val KEY_WATER_DATE = "water_intake_date"
    private const val KEY_WATER_ML = "water_intake_ml"

    fun getTodayWaterMl(): Int {
        if (MMKVStore.getString(KEY_WATER_DATE, "") != DateUtil.todayKey()) return 0
        return MMKVStore.getInt(KEY_WATER_ML, 0)
    }

    /** 在今日总量上累加 ml 毫升。 */
    fun addWater(ml: Int) {
        val total = getTodayWaterMl() + ml
        MMKVStore.putString(KEY_WATER_DATE, DateUtil.todayKey())
        MMKVStore.putInt(KEY_WATER_ML, total)
    }

    fun resetToday() {
        MMKVStore.putString(KEY_WATER_DATE, DateUtil.todayKey())
        MMKVStore.putInt(KEY_WATER_ML, 0)
    }
}

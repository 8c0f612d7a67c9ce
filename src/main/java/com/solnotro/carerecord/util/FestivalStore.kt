/*
 * Keeps a list of yearly festivals as one JSON array in MMKVStore and finds the closest one still
 * ahead this year. getAll and saveAll read and write the whole list at once. nearest loads the
 * list and builds this year's date for each festival. It drops the dates already past and keeps
 * the one with the fewest days left inside the window, counted by daysBetween.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar

/**
 * 节日管理存储.
 */
object FestivalStore {
    /**
     * Key under which the whole festival list is stored as one JSON array.
     */
    private const val KEY_FESTIVAL_LIST = "festival_list"

    // ---- 节日 ----

    data class Festival(
        val id: String,
        val name: String,
        val month: Int = 1,   // 1-12
        val day: Int = 1,     // 1-31
        val wish: String = ""
    )

    /**
     * A missing key reads as "[]", and unparsable JSON or a null parse gives an empty list, so
     * callers never get null.
     */
    fun getAll(): List<Festival> {
        val json = MMKVStore.getString(KEY_FESTIVAL_LIST, "[]")
        return try {
            val type = object : TypeToken<List<Festival>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Overwrites the stored list; edits are done by reading getAll, changing the copy and saving
     * it back.
     */
    fun saveAll(list: List<Festival>) {
        MMKVStore.putString(KEY_FESTIVAL_LIST, Gson().toJson(list))
    }

    fun count(): Int = getAll().size

    /** 查找最近N天内的节日，返回 (节日, 剩余天数) 或 null */
    fun nearest(windowDays: Int = 15): Upcoming? {
        val list = getAll()
        if (list.isEmpty()) return null
        val now = Calendar.getInstance()
        val today = DateUtil.todayKey()

        var best: Upcoming? = null
        for (festival in list) {
            // Starts from the current moment, so the year and time of day come from now and only
            // month and day are replaced.
            val thisYear = Calendar.getInstance().apply {
                set(Calendar.MONTH, festival.month - 1)
                set(Calendar.DAY_OF_MONTH, festival.day)
            }

            // 如果今年已过，跳过
            val thisDateKey = DateUtil.keyOf(thisYear.timeInMillis)
            // Festivals already passed this year are dropped, not moved to next year, while one
            // falling today stays with daysLeft 0.
            if (thisDateKey < today) continue

            // Example: today June 10 and festival June 12 gives daysLeft 2, which is inside the
            // default 15-day window.
            val daysLeft = daysBetween(now, thisYear)
            if (daysLeft <= windowDays) {
                // Strict less-than keeps the earlier festival in list order when two have the same
                // daysLeft.
                if (best == null || daysLeft < best.daysLeft) {
                    best = Upcoming(festival, daysLeft)
                }
            }
        }
        return best
    }

    data class Upcoming(val festival: Festival, val daysLeft: Int)

    private fun daysBetween(from: Calendar, to: Calendar): Int {
        val f = from.clone() as Calendar
        val t = to.clone() as Calendar
        // 两端都归零到当天 00:00:00.000 再比较
        listOf(f, t).forEach { cal ->
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
        }
        /**
         * Both ends are set to midnight, and rounding absorbs a 23- or 25-hour day, so 47 hours is
         * 1.96 days and becomes 2.
         */
        return Math.round((t.timeInMillis - f.timeInMillis) / 86_400_000f)
    }
}

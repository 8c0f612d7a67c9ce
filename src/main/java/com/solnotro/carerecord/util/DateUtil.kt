/*
 * Formats dates and times for display and builds yyyyMMdd day keys. Each call creates a new
 * SimpleDateFormat or Calendar, using the default locale and time zone. todayKey, keyOf and
 * nextDaysKeys share one pattern, so their keys compare as equal strings, and isToday depends on
 * this. greetingSlot sorts the current hour into five bands, and greetingShort turns those bands
 * into labels.
 */
package com.solnotro.carerecord.util

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtil {

    /**
     * The digits are zero-padded and ordered from year down, so sorting keys as strings matches
     * date order.
     */
    private const val PATTERN_KEY = "yyyyMMdd"
    private const val PATTERN_MON = "MM-dd"
    private const val PATTERN_CN = "MM月dd日"
    private const val PATTERN_FULL = "yyyy年MM月dd日"
    private const val PATTERN_TIME = "HH:mm"

    fun todayKey(): String = SimpleDateFormat(PATTERN_KEY, Locale.getDefault()).format(Date())

    fun keyOf(millis: Long): String = SimpleDateFormat(PATTERN_KEY, Locale.getDefault()).format(Date(millis))

    /** 当前是一年中的第几天（1-365/366） */
    fun dayOfYear(): Int = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)

    /** 获取中文星期几 */
    fun weekLabelCN(millis: Long = System.currentTimeMillis()): String {
        // Interprets millis in the default time zone.
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        return when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY    -> "周一"
            Calendar.TUESDAY   -> "周二"
            Calendar.WEDNESDAY -> "周三"
            Calendar.THURSDAY  -> "周四"
            Calendar.FRIDAY    -> "周五"
            Calendar.SATURDAY  -> "周六"
            else               -> "周日"
        }
    }

    /** 中文月-日 */
    fun cnDate(millis: Long = System.currentTimeMillis()): String =
        SimpleDateFormat(PATTERN_CN, Locale.getDefault()).format(Date(millis))

    /** 中文完整日期 yyyy年MM月dd日 */
    fun cnFullDate(millis: Long = System.currentTimeMillis()): String =
        SimpleDateFormat(PATTERN_FULL, Locale.getDefault()).format(Date(millis))

    /** 简短：MM-dd */
    fun shortDate(millis: Long = System.currentTimeMillis()): String =
        SimpleDateFormat(PATTERN_MON, Locale.getDefault()).format(Date(millis))

    /** 当前时间：HH:mm */
    fun nowTime(): String = SimpleDateFormat(PATTERN_TIME, Locale.getDefault()).format(Date())

    /**
     * Only a yyyyMMdd key can match. A string in any other format always returns false.
     */
    fun isToday(dateStr: String): Boolean = dateStr == todayKey()

    /**
     * Starts with today. days = 3 gives today, tomorrow and the day after. days = 0 gives an empty
     * list. A negative value throws from the ArrayList capacity.
     */
    fun nextDaysKeys(days: Int = 7): List<String> {
        val list = ArrayList<String>(days)
        val cal = Calendar.getInstance()
        for (i in 0 until days) {
            list += keyOf(cal.timeInMillis)
            // Adding to DAY_OF_YEAR carries over month and year boundaries.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return list
    }

    /**
     * 5档问候语：
     * 0: 晨 5:00-8:00
     * 1: 上午 8:00-12:00
     * 2: 午后 12:00-14:00
     * 3: 傍晚 14:00-19:00（含下午）
     * 4: 夜晚 19:00-5:00
     */
    fun greetingSlot(): Int {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // HOUR_OF_DAY runs from 0 to 23. The else branch covers 19–23 and 0–4, so hour 2 gives
        // slot 4.
        return when (h) {
            in 5..7  -> 0
            in 8..11 -> 1
            in 12..13 -> 2
            in 14..18 -> 3
            else -> 4
        }
    }

    /** 问候语短标签 */
    fun greetingShort(): String = when (greetingSlot()) {
        // Any slot outside 0–3 falls to 夜.
        0 -> "晨"
        1 -> "上午"
        2 -> "午后"
        3 -> "傍晚"
        else -> "夜"
    }

    // nextDaysKeys 的别名
    fun upcomingKeys(count: Int): List<String> = nextDaysKeys(count)
}

/*
 * Holds the display data for one schedule day. Data class equality covers all four fields.
 */
package com.solnotro.carerecord.ui.main.schedule

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 陪伴排班格：某天一张卡。
 */
data class DayItem(
    val calendar: Calendar,
    val dateLabel: String,
    val isToday: Boolean,
    val statusLabel: String
) {
    /** day-chip 上的"月-日"文案。 */
    fun chipText(): String = CHIP_FORMAT.format(calendar.time)

    companion object {
        // A single formatter shared by every instance. SimpleDateFormat is not thread-safe, and a
        // 5 March date formats as "03-05".
        private val CHIP_FORMAT: SimpleDateFormat = SimpleDateFormat("MM-dd", Locale.CHINA)
    }
}

/*
 * The weekly report shows what the stores hold for the last seven days and leaves older readings
 * out; today's mood stamp counts as a stamp day once, with or without a mood journal entry.
 */
package com.solnotro.carerecord.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeeklyReportBuilderTest {

    @Test
    fun reportHoldsThisWeeksDataOnly() {
        MoodStampStore.setToday(MoodStampStore.Stamp.SUNNY)
        assertTrue(WeeklyReportBuilder.build().contains("近 7 天有心情印章的日子：1 天"))
        JournalStore.add("今天散步半小时", "sunny")
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "氨氯地平", periodMorning = true))
        val eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000
        VitalsStore.addVital(VitalsStore.VitalItem(type = VitalsStore.TYPE_BP, systolic = 150, diastolic = 95, createdAt = eightDaysAgo))
        VitalsStore.addVital(VitalsStore.VitalItem(type = VitalsStore.TYPE_BP, systolic = 120, diastolic = 80))
        ObservationStore.add(ObservationStore.Observation(mood = "平稳", appetite = "好", activity = "散步"))

        val report = WeeklyReportBuilder.build()

        assertTrue(report, report.contains("今天散步半小时"))
        assertTrue(report, report.contains("近 7 天有心情印章的日子：1 天"))
        assertTrue(report, report.contains("氨氯地平"))
        assertTrue(report, report.contains("今日已服 0/1"))
        assertTrue(report, report.contains("血压记录 1 次，最近 120/80"))
        assertFalse(report, report.contains("150/95"))
        assertTrue(report, report.contains("情绪 平稳"))
    }
}

/*
 * MedicineStore's check-in rules: a period with no medicine gives null, a whole-period toggle
 * checks or clears every medicine in it and the counts follow, and check-ins stored under another
 * day's key do not count today.
 */
package com.solnotro.carerecord.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MedicineStoreTest {

    private fun med(name: String, morning: Boolean = false, night: Boolean = false) =
        MedicineStore.MedicineItem(name = name, periodMorning = morning, periodNight = night)
            .also { MedicineStore.addMedicine(it) }

    @Test
    fun periodToggleChecksWholePeriodAndEmptyPeriodGivesNull() {
        val a = med("A", morning = true, night = true)
        med("B", morning = true)
        assertEquals(3, MedicineStore.getTodayTotalCount())

        assertNull(MedicineStore.togglePeriodCheckin("午间"))
        assertEquals(true, MedicineStore.togglePeriodCheckin("早晨"))
        assertEquals(2, MedicineStore.getTodayCheckedCount())
        assertFalse(MedicineStore.isTodayAllChecked())

        MedicineStore.toggleCheckin(a.id, "睡前")
        assertTrue(MedicineStore.isTodayAllChecked())

        assertEquals(false, MedicineStore.togglePeriodCheckin("早晨"))
        assertEquals(1, MedicineStore.getTodayCheckedCount())
    }

    @Test
    fun checkinsFromAnotherDayDoNotCountToday() {
        val a = med("A", morning = true)
        MedicineStore.toggleCheckin(a.id, "早晨")
        assertEquals(1, MedicineStore.getTodayCheckedCount())

        MMKVStore.putString("medicine_checkin_date", "20000101")
        assertFalse(MedicineStore.isPeriodChecked(a.id, "早晨"))
        assertEquals(0, MedicineStore.getTodayCheckedCount())
        // A toggle on the new day starts from nothing instead of undoing yesterday's check-in.
        MedicineStore.toggleCheckin(a.id, "早晨")
        assertTrue(MedicineStore.isPeriodChecked(a.id, "早晨"))
    }
}

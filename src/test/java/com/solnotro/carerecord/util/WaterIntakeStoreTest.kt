/*
 * WaterIntakeStore keeps one total per day: a total stored under another day reads as 0 and the
 * next add starts from there.
 */
package com.solnotro.carerecord.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterIntakeStoreTest {

    @Test
    fun totalFromAnotherDayStartsOver() {
        WaterIntakeStore.addWater(200)
        WaterIntakeStore.addWater(300)
        assertEquals(500, WaterIntakeStore.getTodayWaterMl())

        MMKVStore.putString("water_intake_date", "20000101")
        assertEquals(0, WaterIntakeStore.getTodayWaterMl())
        WaterIntakeStore.addWater(200)
        assertEquals(200, WaterIntakeStore.getTodayWaterMl())
    }
}

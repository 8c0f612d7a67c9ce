/*
 * Diet and wellness: a meal with 300 ml of water is listed and adds the water to today's total,
 * which the Home water card shows; sleep hours out of range are refused.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.MainActivity
import com.solnotro.carerecord.util.DietWellnessStore
import com.solnotro.carerecord.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DietWellnessActivityTest {

    private val activity = Robolectric.buildActivity(DietWellnessActivity::class.java).setup().get()

    @Test
    fun mealWaterCountsTowardsToday() {
        // A meal with a water amount is saved through the diet form.
        activity.findViewById<EditText>(R.id.et_diet_content).setText("小米粥")
        activity.findViewById<EditText>(R.id.et_diet_water).setText("300")
        activity.findViewById<View>(R.id.btn_save_diet).performClick()

        // The meal's 300 ml is added to WaterIntakeStore's total for today.
        assertEquals(300, WaterIntakeStore.getTodayWaterMl())
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.ll_recent_container).childCount)

        // A new MainActivity opens on Home, and its water card is formatted with 300 and 1500.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(
            main.getString(R.string.today_water_progress_fmt, 300, 1500),
            main.findViewById<TextView>(R.id.home_water_text).text.toString()
        )
    }

    @Test
    fun sleepHoursOutOfRangeAreRefused() {
        // 25 is more hours than a day has, so it must be refused.
        activity.findViewById<EditText>(R.id.et_sleep_hours).setText("25")
        activity.findViewById<View>(R.id.btn_save_sleep).performClick()

        assertEquals(activity.getString(R.string.diet_sleep_invalid), ShadowToast.getTextOfLatestToast())
        // Nothing is stored for the refused entry.
        assertTrue(DietWellnessStore.getAll().isEmpty())
    }
}

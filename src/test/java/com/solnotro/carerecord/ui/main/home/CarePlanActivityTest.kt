/*
 * Care plan: an item is added with its period and deleted again; a blank name is refused.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.CarePlanStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CarePlanActivityTest {

    /**
     * A new activity is built for each test method, because JUnit creates a fresh test instance
     * per method.
     */
    private val activity = Robolectric.buildActivity(CarePlanActivity::class.java).setup().get()

    @Test
    fun addThenDeleteAnItem() {
        activity.findViewById<EditText>(R.id.et_care_name).setText("翻身拍背")
        // The evening chip sets the item's period, which the row shows as its period label.
        activity.findViewById<View>(R.id.chip_period_evening).performClick()
        activity.findViewById<View>(R.id.btn_add_care).performClick()

        val list = activity.findViewById<LinearLayout>(R.id.ll_care_container)
        // One add gives exactly one row.
        assertEquals(1, list.childCount)
        assertEquals("晚上", list.getChildAt(0).findViewById<TextView>(R.id.tv_care_period).text.toString())

        // The delete control sits inside the row itself; using it empties both the store and the
        // list, and shows the empty view.
        list.getChildAt(0).findViewById<View>(R.id.tv_care_delete).performClick()
        assertTrue(CarePlanStore.getAll().isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_care_empty).visibility)
    }

    @Test
    fun blankNameIsRefused() {
        // A name of only spaces must count as blank and produce the same refusal as an empty name.
        activity.findViewById<EditText>(R.id.et_care_name).setText("   ")
        activity.findViewById<View>(R.id.btn_add_care).performClick()

        assertEquals(activity.getString(R.string.care_plan_name_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(CarePlanStore.getAll().isEmpty())
    }
}

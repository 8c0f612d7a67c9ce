/*
 * MineFragment as the fifth tab of MainActivity: each counter shows its caption, the twelve tool
 * shortcuts show, a tool click starts its screen, and the profile tool opens setup while the
 * profile is empty.
 */
package com.solnotro.carerecord.ui.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.home.HandoverActivity
import com.solnotro.carerecord.ui.profile.ProfileSetupActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {

    @Test
    fun toolShortcutsShowAndStartTheirScreens() {
        // No looper idle follows the tab click, so the Mine views must be findable through the
        // activity as soon as the click returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tab_mine).performClick()
        // Pairs each counter's value view with the caption string resource expected next to it.
        val counters = mapOf(
            R.id.mine_stat_tasks_value to R.string.my_stat_stamp_label,
            R.id.mine_stat_medication_value to R.string.my_stat_pill_label,
            R.id.mine_stat_observation_value to R.string.my_stat_journal_label,
            R.id.mine_stat_water_value to R.string.my_stat_companion_label
        )
        // The caption is taken as the second child (index 1) of the value view's parent cell.
        // Reordering that cell's children breaks this lookup, and the cast throws if that child is
        // not a TextView.
        counters.forEach { (valueId, captionRes) ->
            val cell = activity.findViewById<View>(valueId).parent as ViewGroup
            val caption = (cell.getChildAt(1) as TextView)
            assertEquals(activity.getString(captionRes), caption.text.toString())
            assertEquals(View.VISIBLE, caption.visibility)
        }
        // All twelve tool ids must be visible; none may be hidden.
        val tools = listOf(
            R.id.tool_abnormal, R.id.tool_schedule, R.id.tool_diet,
            R.id.tool_handover, R.id.tool_medical_summary, R.id.tool_cognitive,
            R.id.tool_profile, R.id.tool_vitals, R.id.tool_weekly_report,
            R.id.tool_fall_assessment, R.id.tool_appointment, R.id.tool_care_plan
        )
        tools.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }

        // `nextStartedActivity` removes and returns the oldest unread started intent, so the two
        // checks read the intents in click order.
        activity.findViewById<View>(R.id.tool_handover).performClick()
        assertEquals(HandoverActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // This expects ProfileSetupActivity, which holds only while no profile has been saved in
        // this test.
        activity.findViewById<View>(R.id.tool_profile).performClick()
        assertEquals(ProfileSetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}

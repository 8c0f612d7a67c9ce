/*
 * The care record inside the Schedule tab's journal segment: picked chips and a note are saved to
 * ObservationStore and listed in the history.
 */
package com.solnotro.carerecord.ui.main

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.ObservationStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordsFragmentTest {

    @Test
    fun savedObservationIsStoredAndListed() {
        // The journal segment is picked, then the looper is idled so the child fragment
        // transaction runs before the lookup below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateToSchedule()
        activity.findViewById<View>(R.id.schedule_seg_journal).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // RecordsFragment lives in ScheduleFragment's child fragment manager, not the activity's,
        // so it is found through that manager.
        val root = activity.supportFragmentManager.fragments.filterIsInstance<ScheduleFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<RecordsFragment>().single().requireView()
        // The week strip is expected to hold exactly seven chips.
        assertEquals(7, root.findViewById<LinearLayout>(R.id.records_week_chips).childCount)

        root.findViewById<View>(R.id.records_chip_mood_tired).performClick()
        root.findViewById<View>(R.id.records_chip_activity_assist).performClick()
        root.findViewById<EditText>(R.id.records_observation_input).setText("  午饭吃了半碗  ")
        root.findViewById<View>(R.id.records_observation_save).performClick()

        assertEquals("已保存观察记录", ShadowToast.getTextOfLatestToast())
        // `single()` requires ObservationStore to be empty before this save.
        val saved = ObservationStore.getAll().single()
        assertEquals(listOf("疲惫", "正常", "需协助", "午饭吃了半碗"), listOf(saved.mood, saved.appetite, saved.activity, saved.note))
        assertEquals("", root.findViewById<EditText>(R.id.records_observation_input).text.toString())
        val row = root.findViewById<LinearLayout>(R.id.ll_observation_history).getChildAt(0)
        // The history row joins mood, appetite and activity with a middle dot and leaves the note
        // out.
        assertEquals("疲惫 · 正常 · 需协助", row.findViewById<TextView>(R.id.tv_obs_tags).text.toString())
        // The subtitle counts the stored records; one save gives a count of 1.
        assertEquals("共 1 条记录", root.findViewById<TextView>(R.id.records_section_history_subtitle).text.toString())
    }
}

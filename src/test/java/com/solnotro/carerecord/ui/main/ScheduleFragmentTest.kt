/*
 * The Schedule tab's companion segment: pick tomorrow's card, a role chip and a name, save, and
 * the entry is stored under tomorrow's key and listed for that day; the journal segment holds
 * RecordsFragment as a child with its header hidden.
 */
package com.solnotro.carerecord.ui.main

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.ScheduleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleFragmentTest {

    @Test
    fun savesCompanionForPickedDayAndShowsJournalSegment() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateToSchedule()
        // The looper is idled so the tab's fragment and its view exist before `requireView`.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<ScheduleFragment>().single()
        val root = fragment.requireView()

        // `findViewHolderForAdapterPosition` returns null for a position that is not laid out, so
        // `!!` fails here if the day strip has not been bound. Position 1 is the second day card.
        val days = root.findViewById<RecyclerView>(R.id.schedule_days_recycler)
        days.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        (root.findViewById<LinearLayout>(R.id.schedule_role_chips).getChildAt(2)).performClick()
        root.findViewById<EditText>(R.id.schedule_input_name).setText("王阿姨")
        root.findViewById<EditText>(R.id.schedule_input_notes).setText("下午陪同散步")
        root.findViewById<View>(R.id.schedule_btn_save).performClick()
        // The save may post work, so the looper is idled before the stores and list are read.
        shadowOf(Looper.getMainLooper()).idle()

        // `nextDaysKeys(2)` gives two consecutive day keys. The test assumes key index 1 matches
        // day card position 1.
        val tomorrow = DateUtil.nextDaysKeys(2)[1]
        val saved = ScheduleStore.getSchedules(tomorrow).single()
        assertEquals("王阿姨", saved.caregiverName)
        assertEquals("保姆", saved.role)
        // An empty today list proves the entry went under the picked day and not under today.
        assertTrue(ScheduleStore.getTodaySchedules().isEmpty())
        // The first child of the arrange card must be a TextView naming the entry; the cast throws
        // if that layout changes.
        val listed = root.findViewById<LinearLayout>(R.id.schedule_arrange_card).getChildAt(0) as TextView
        assertTrue(listed.text.contains("王阿姨"))

        root.findViewById<View>(R.id.schedule_seg_journal).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // `single()` requires exactly one child fragment once the journal segment is shown.
        val records = fragment.childFragmentManager.fragments.single() as RecordsFragment
        assertEquals(View.GONE, records.requireView().findViewById<View>(R.id.records_header_card).visibility)
        // The companion scroll is hidden while the journal segment is active.
        assertEquals(View.GONE, root.findViewById<View>(R.id.schedule_companion_scroll).visibility)
    }
}

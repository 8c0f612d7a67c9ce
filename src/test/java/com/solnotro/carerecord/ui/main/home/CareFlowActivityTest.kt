/*
 * Care flow: ticked items are counted by ChecklistStore, and the Mine status line shows them
 * against the 21 items the four flows offer.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.MainActivity
import com.solnotro.carerecord.util.ChecklistStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CareFlowActivityTest {

    @Test
    fun tickedItemsAreCountedOnMine() {
        val activity = Robolectric.buildActivity(CareFlowActivity::class.java).setup().get()
        // Each flow card is an included layout that reuses the same child ids, so rows and buttons
        // are looked up inside the specific card.
        val morning = activity.findViewById<View>(R.id.flow_morning)
        // The toggle is clicked before the checklist rows of the morning card are used.
        morning.findViewById<View>(R.id.btn_toggle).performClick()
        val checklist = morning.findViewById<LinearLayout>(R.id.ll_checklist_container)
        // Clicking rows 0 and 1 ticks them, and ChecklistStore counts 2.
        checklist.getChildAt(0).performClick()
        checklist.getChildAt(1).performClick()

        assertEquals(2, ChecklistStore.getTotalCheckedCount())
        // The subtitle ends with checked over total, so the morning card offers 6 items.
        assertTrue(morning.findViewById<TextView>(R.id.tv_subtitle).text.endsWith("2/6"))
        // Setting `isChecked` directly skips the click path. A CheckBox that is already checked
        // fires no change when set to true again, so rows 0 and 1 are not counted twice and the
        // total reaches exactly 21.
        for (card in listOf(R.id.flow_morning, R.id.flow_medication, R.id.flow_night, R.id.flow_visit)) {
            val items = activity.findViewById<View>(card).findViewById<LinearLayout>(R.id.ll_checklist_container)
            for (i in 0 until items.childCount) (items.getChildAt(i) as CheckBox).isChecked = true
        }
        assertEquals(21, ChecklistStore.getTotalCheckedCount())

        // A new MainActivity reads the counts from the store, not from CareFlowActivity's views.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The status is formatted with the not-assessed fall text, then 21 checked and 21 total.
        // `startsWith` allows the status line to continue after that.
        val expected = main.getString(R.string.my_status_text, main.getString(R.string.my_fall_not_assessed), 21, 21)
        val status = main.findViewById<TextView>(R.id.mine_status_text).text.toString()
        // The actual status text is passed as the failure message.
        assertTrue(status, status.startsWith(expected))
    }
}

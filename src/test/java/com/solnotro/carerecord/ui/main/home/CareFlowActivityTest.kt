/*
 * Care flow: two ticked items are counted by ChecklistStore, and the Mine status line shows them.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Looper
import android.view.View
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
        val morning = activity.findViewById<View>(R.id.flow_morning)
        morning.findViewById<View>(R.id.btn_toggle).performClick()
        val checklist = morning.findViewById<LinearLayout>(R.id.ll_checklist_container)
        checklist.getChildAt(0).performClick()
        checklist.getChildAt(1).performClick()

        assertEquals(2, ChecklistStore.getTotalCheckedCount())
        assertTrue(morning.findViewById<TextView>(R.id.tv_subtitle).text.endsWith("2/6"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val expected = main.getString(R.string.my_status_text, main.getString(R.string.my_fall_not_assessed), 2, 15)
        val status = main.findViewById<TextView>(R.id.mine_status_text).text.toString()
        assertTrue(status, status.startsWith(expected))
    }
}

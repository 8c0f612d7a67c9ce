/*
 * HandoverActivity: a saved handover is stored and listed under the history title.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.HandoverStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandoverActivityTest {

    @Test
    fun savedHandoverIsListed() {
        // Only the caregiver name and key points are filled before saving.
        val activity = Robolectric.buildActivity(HandoverActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_caregiver_name).setText("王阿姨")
        activity.findViewById<EditText>(R.id.et_key_points).setText("午饭后血压偏高")
        activity.findViewById<View>(R.id.btn_save_handover).performClick()

        // single() fails on zero or several records, so this also proves that one click saved
        // exactly one handover.
        assertEquals("午饭后血压偏高", HandoverStore.getAllRecords().single().keyPoints)
        // The history title is the format string filled with the record count, here 1.
        assertEquals(activity.getString(R.string.handover_history_title, 1),
            activity.findViewById<TextView>(R.id.tv_history_title).text.toString())
        // With one record the list shows one row and the empty view is gone. Both visibilities are
        // checked, so a list shown together with the empty message would fail.
        val list = activity.findViewById<LinearLayout>(R.id.ll_handover_container)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(1, list.childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_handover_empty).visibility)
    }
}

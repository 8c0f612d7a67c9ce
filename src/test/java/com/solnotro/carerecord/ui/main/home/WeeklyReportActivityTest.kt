/*
 * WeeklyReportActivity: the copy button puts the shown report on the clipboard.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.solnotro.carerecord.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeeklyReportActivityTest {

    @Test
    fun copyPutsReportOnClipboard() {
        // setup() brings the activity to resumed, so the report text is present when read.
        val activity = Robolectric.buildActivity(WeeklyReportActivity::class.java).setup().get()
        val shown = activity.findViewById<TextView>(R.id.tv_report_content).text.toString()
        // Requiring text stops an empty clip from matching an empty view.
        assertTrue(shown.isNotBlank())
        activity.findViewById<View>(R.id.btn_copy_report).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first clip item must equal the screen text. The !! fails the test if nothing was
        // copied.
        assertEquals(shown, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}

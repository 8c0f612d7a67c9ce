/*
 * Follow-up visits: a visit for tomorrow lands in the upcoming list, one from last week in the
 * past list; a malformed date or a two-digit year is refused.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AppointmentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppointmentActivityTest {

    /**
     * JUnit makes a new instance of the test class for each test method, so each test gets its own
     * freshly built activity.
     */
    private val activity = Robolectric.buildActivity(AppointmentActivity::class.java).setup().get()

    /**
     * Formats today shifted by the given number of days as yyyy-MM-dd in the default locale; the
     * activity must accept this same format.
     */
    private fun dayFromToday(days: Int): String {
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }

    /**
     * Opens the form, fills only the hospital and date fields, and saves; every other field is
     * left empty.
     */
    private fun add(hospital: String, date: String) {
        activity.findViewById<View>(R.id.appointment_btn_add).performClick()
        activity.findViewById<EditText>(R.id.et_hospital).setText(hospital)
        activity.findViewById<EditText>(R.id.et_date).setText(date)
        activity.findViewById<View>(R.id.btn_save_appointment).performClick()
    }

    /**
     * Collects the text of `viewId` from each row of the container, in row order.
     */
    private fun texts(containerId: Int, viewId: Int): List<String> {
        val container = activity.findViewById<LinearLayout>(containerId)
        return (0 until container.childCount).map {
            container.getChildAt(it).findViewById<TextView>(viewId).text.toString()
        }
    }

    @Test
    fun upcomingAndPastVisitsAreListedApart() {
        // One visit is one day ahead and the other seven days back, so each list should get
        // exactly one row, with the badges checked below.
        add("市一院", dayFromToday(1))
        add("区医院", dayFromToday(-7))

        assertEquals(listOf("市一院"), texts(R.id.ll_pending_container, R.id.tv_title))
        assertEquals(listOf("明天"), texts(R.id.ll_pending_container, R.id.tv_badge))
        assertEquals(listOf("区医院"), texts(R.id.ll_past_container, R.id.tv_title))
        assertEquals(listOf("7 天前"), texts(R.id.ll_past_container, R.id.tv_badge))
        // With visits listed, the empty-state view must be hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_appointment_empty).visibility)
    }

    @Test
    fun malformedDateIsRefused() {
        // The first string names a day beyond the end of its month, so lenient parsing would roll
        // it forward. The second has a two-digit year. Both must be refused.
        for (date in listOf("2025-02-30", "26-12-20")) {
            // Resetting the toast record ensures each iteration reads its own toast rather than
            // the previous one.
            ShadowToast.reset()
            add("市一院", date)
            assertEquals(activity.getString(R.string.appointment_toast_date_format), ShadowToast.getTextOfLatestToast())
        }
        // Neither refused date may be stored.
        assertTrue(AppointmentStore.getAll().isEmpty())
    }
}

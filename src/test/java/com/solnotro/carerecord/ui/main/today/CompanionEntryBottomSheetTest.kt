/*
 * Home's companion card opens CompanionEntryBottomSheet; a blank name or no picked role is refused,
 * a saved entry is stored for today and shows up on the card through the companion_entry_result
 * result.
 */
package com.solnotro.carerecord.ui.main.today

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.MainActivity
import com.solnotro.carerecord.util.ScheduleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanionEntryBottomSheetTest {

    @Test
    fun savedCompanionAppearsOnHomeCard() {
        // The whole MainActivity is launched so the sheet opens from the real home card and its
        // result reaches that card.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.companion_card).performClick()
        // Idling completes the fragment transaction that shows the sheet before the sheet is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless exactly one companion sheet is attached.
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<CompanionEntryBottomSheet>().single()
        val view = sheet.requireView()

        // Saving with an empty name gives the name toast and stores no schedule.
        view.findViewById<View>(R.id.companion_entry_save).performClick()
        assertEquals(activity.getString(R.string.companion_entry_toast_name), ShadowToast.getTextOfLatestToast())
        assertTrue(ScheduleStore.getTodaySchedules().isEmpty())

        // With a name but no role the save still fails, this time with the pick-role toast.
        view.findViewById<EditText>(R.id.companion_entry_name).setText("小李")
        view.findViewById<View>(R.id.companion_entry_save).performClick()
        assertEquals(activity.getString(R.string.companion_toast_pick_role), ShadowToast.getTextOfLatestToast())
        assertTrue(ScheduleStore.getTodaySchedules().isEmpty())

        (view.findViewById<android.view.ViewGroup>(R.id.companion_entry_roles).getChildAt(0)).performClick()
        // After the first role chip is clicked the save succeeds, and idling delivers the result
        // to the home card. The first chip's role is 女儿.
        view.findViewById<View>(R.id.companion_entry_save).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("女儿", ScheduleStore.getTodaySchedules().single().role)
        val card = activity.findViewById<TextView>(R.id.companion_text).text.toString()
        // The card text is passed as the failure message, so it is shown if the name is missing.
        assertTrue(card, card.contains("小李"))
    }
}

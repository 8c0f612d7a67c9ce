/*
 * JournalEntryBottomSheet refuses blank text, and a saved entry lands in JournalStore with the
 * journal_entry_saved result posted to the fragment manager it was shown with.
 */
package com.solnotro.carerecord.ui.main.today

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.JournalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JournalEntryBottomSheetTest {

    @Test
    fun refusesBlankThenSavesEntryAndPostsResult() {
        // A plain AppCompatActivity hosts the sheet, so only the sheet's own behaviour is checked.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fm = activity.supportFragmentManager
        var results = 0
        // The listener counts results posted under journal_entry_saved. With the activity as
        // lifecycle owner, results are delivered while it is started.
        fm.setFragmentResultListener("journal_entry_saved", activity) { _, _ -> results++ }
        JournalEntryBottomSheet.show(fm)
        // Idling completes the show transaction so that the sheet's view exists.
        shadowOf(Looper.getMainLooper()).idle()
        val view = fm.fragments.filterIsInstance<JournalEntryBottomSheet>().single().requireView()
        val input = view.findViewById<EditText>(R.id.journal_input)

        // Text of spaces only counts as blank.
        input.setText("   ")
        view.findViewById<View>(R.id.journal_save).performClick()
        assertEquals(activity.getString(R.string.today_journal_empty_hint), ShadowToast.getTextOfLatestToast())
        assertEquals(0, JournalStore.count())

        input.setText("今天精神不错，午饭吃了一碗粥")
        view.findViewById<View>(R.id.journal_save).performClick()
        // Idling lets the result reach the listener and the sheet's dismissal finish.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("今天精神不错，午饭吃了一碗粥", JournalStore.todayLatest()!!.text)
        // Exactly one result shows that the blank attempt posted nothing.
        assertEquals(1, results)
        // After a successful save, the sheet is no longer attached to the fragment manager.
        assertTrue(fm.fragments.none { it is JournalEntryBottomSheet })
    }
}

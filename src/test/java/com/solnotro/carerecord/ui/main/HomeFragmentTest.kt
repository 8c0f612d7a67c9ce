/*
 * The Home tab as MainActivity shows it first: mood stamp pick, clear and history, the mood note
 * kept as today's note and as a journal entry tagged with the stamp, the water card, the
 * quote card's "next" and a period pill with no medicine jumping to the Medication tab, each
 * through the fragment's real views.
 */
package com.solnotro.carerecord.ui.main

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.EncStore
import com.solnotro.carerecord.util.JournalStore
import com.solnotro.carerecord.util.MoodStampStore
import com.solnotro.carerecord.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    /**
     * Builds and resumes MainActivity; each test launches its own.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Clicks, then idles the main looper, so any work the click posts has run before the test
     * reads views or stores.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun moodStampPickStoresItAndSecondTapClearsIt() {
        val activity = launch()
        // The first capsule of the first mood row is the SUNNY stamp, as the next assertion
        // expects.
        val firstCapsule = activity.findViewById<LinearLayout>(R.id.home_mood_row_1).getChildAt(0)

        firstCapsule.performClick()
        assertEquals(MoodStampStore.Stamp.SUNNY, MoodStampStore.today())
        assertEquals(activity.getString(R.string.stamp_sunny), activity.text(R.id.mood_status_badge))

        // A second tap on the picked stamp clears today's stamp and shows a toast saying it was
        // cleared.
        firstCapsule.performClick()
        assertNull(MoodStampStore.today())
        assertEquals(activity.getString(R.string.today_stamp_cleared), ShadowToast.getTextOfLatestToast())

        // Each kind ever picked counts once in the stamp history, a cleared one too.
        activity.findViewById<LinearLayout>(R.id.home_mood_row_1).getChildAt(1).performClick()
        // SUNNY, though cleared, and the second capsule's stamp make 2.
        assertEquals(2, MoodStampStore.stampHistoryCount())
    }

    @Test
    fun moodNoteIsKeptAndWrittenAsAJournalEntryWithTodaysStamp() {
        val activity = launch()
        // A stamp is picked first, so the journal entry written on save is tagged SUNNY.
        activity.findViewById<LinearLayout>(R.id.home_mood_row_1).getChildAt(0).performClick()
        activity.click(R.id.btn_toggle_mood_note)
        // The padding spaces are trimmed before the note is stored.
        activity.findViewById<EditText>(R.id.home_mood_note_input).setText("  今天胃口不错  ")
        activity.click(R.id.home_mood_note_save)

        assertEquals("今天胃口不错", MoodStampStore.todayNote())
        val entry = JournalStore.getAll().single()
        // Comparing pairs checks the text and the mood key in one assertion.
        assertEquals("今天胃口不错" to MoodStampStore.Stamp.SUNNY.key, entry.text to entry.moodKey)
    }

    @Test
    fun waterAddShows200AndResetClears() {
        val activity = launch()
        // One tap adds 200 ml against the 1500 ml goal the card shows.
        activity.click(R.id.home_water_add_btn)
        assertEquals("200 / 1500 ml", activity.text(R.id.home_water_text))

        activity.click(R.id.home_water_reset)
        // Reset zeroes the stored total, and the card text follows it.
        assertEquals(0, WaterIntakeStore.getTodayWaterMl())
        assertEquals("0 / 1500 ml", activity.text(R.id.home_water_text))
    }

    @Test
    fun quoteNextChangesTheQuote() {
        // Two seeded quotes give next a different quote to switch to.
        EncStore.saveAll(listOf(EncStore.Encourage("q1", "慢慢来"), EncStore.Encourage("q2", "你已经做得很好")))
        val activity = launch()
        val before = activity.text(R.id.quote_text)

        activity.click(R.id.quote_change)
        assertNotEquals(before, activity.text(R.id.quote_text))
        // The quote shown after next is EncStore's pick for today, so next changes the stored
        // choice and not only the view.
        assertEquals(EncStore.today()?.text, activity.text(R.id.quote_text))
    }

    @Test
    fun periodPillWithNoMedicineJumpsToMedicationTab() {
        val activity = launch()
        // No medicine has been added, so the morning period is empty.
        activity.click(R.id.home_pill_morning)

        val label = activity.getString(R.string.pill_period_morning)
        // The toast names the period through its label string.
        assertEquals(activity.getString(R.string.today_med_period_empty_toast, label), ShadowToast.getTextOfLatestToast())
        // Exactly one fragment is visible, and it is MedicationFragment.
        assertEquals(MedicationFragment::class.java, activity.supportFragmentManager.fragments.single { it.isVisible }::class.java)
    }
}

/*
 * The drug pedia over the seeded cards: one chip per card, a picked chip shows its card; with no
 * cards the empty message shows instead of chips.
 */
package com.solnotro.carerecord.ui.main.pill

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DrugPediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrugPediaActivityTest {

    /**
     * Each test sets up the store first and only then launches, because the screen builds its
     * chips from the store's contents at launch.
     */
    private fun launch() = Robolectric.buildActivity(DrugPediaActivity::class.java).setup().get()

    @Test
    fun showsOneChipPerSeededCardAndThePickedCard() {
        val cards = DrugPediaStore.getAll()
        // More than one card is needed, since the first test picks the chip at index 1.
        assertTrue(cards.size > 1)
        val activity = launch()
        val chips = activity.findViewById<LinearLayout>(R.id.pedia_chip_row)
        // The chip texts must match the card names in store order, one chip per card.
        assertEquals(cards.map { it.name }, (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })

        chips.getChildAt(1).performClick()
        // The picked card is drawn as the first child of the card container, and that panel's
        // second child holds the drug name.
        val panel = activity.findViewById<LinearLayout>(R.id.pedia_card_container).getChildAt(0) as LinearLayout
        assertEquals(cards[1].name, (panel.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun noCardsShowsEmptyState() {
        // Saving an empty list removes the seeded cards before the screen is built.
        DrugPediaStore.saveAll(emptyList())
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pedia_empty).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pedia_chip_row).visibility)
    }
}

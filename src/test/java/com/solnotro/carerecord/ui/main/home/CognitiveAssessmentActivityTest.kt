/*
 * CognitiveAssessmentActivity: the level follows the ticked count, a recreation keeps exactly the
 * ticked boxes, and saving shows the stored result with its level and time on the latest-result
 * card.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.CognitiveAssessmentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CognitiveAssessmentActivityTest {

    @Test
    fun saveShowsLatestResult() {
        // The controller is kept so the activity can be recreated later in the test.
        val controller = Robolectric.buildActivity(CognitiveAssessmentActivity::class.java).setup()
        var questions = controller.get().findViewById<LinearLayout>(R.id.ll_questions_container)
        // There are eight questions, and the saved-result card stays hidden until a result is
        // submitted.
        assertEquals(8, questions.childCount)
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.card_saved_result).visibility)

        // Clicking a row toggles its checkbox. Indices 0 and 6 are left unticked, giving six
        // ticks.
        for (i in listOf(1, 2, 3, 4, 5, 7)) questions.getChildAt(i).performClick()
        // `recreate` destroys and rebuilds the activity with its saved state. The container is
        // fetched again because the old one belonged to the destroyed instance.
        val activity = controller.recreate().get()
        questions = activity.findViewById<LinearLayout>(R.id.ll_questions_container)
        // Exactly the ticked indices must survive the recreation, and no extra boxes may become
        // checked.
        assertEquals(listOf(1, 2, 3, 4, 5, 7), (0 until 8).filter { questions.getChildAt(it).findViewById<CheckBox>(R.id.checkbox).isChecked })
        // The level badge follows the restored count of 6.
        assertTrue(activity.findViewById<TextView>(R.id.tv_level_badge).text.contains("明显下降"))

        activity.findViewById<View>(R.id.btn_submit).performClick()
        val latest = CognitiveAssessmentStore.getLatestAssessment()!!
        // The stored score equals the number of ticked boxes: 6.
        assertEquals(6, latest.totalScore)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_saved_result).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.tv_saved_level).text.contains("明显下降"))
        // The shown time must contain `formatSavedTime` applied to the stored timestamp, so the
        // card and the store format the time the same way.
        assertTrue(activity.findViewById<TextView>(R.id.tv_saved_time).text
            .contains(CognitiveAssessmentStore.formatSavedTime(latest.createdAt)))
    }
}

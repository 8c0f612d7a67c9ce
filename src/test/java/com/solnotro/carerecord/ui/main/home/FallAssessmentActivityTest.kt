/*
 * FallAssessmentActivity: ticks drive the live score and risk badge, and submitting stores the
 * assessment and shows it on the saved-result card; a recreation keeps exactly the ticked boxes.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.FallAssessmentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FallAssessmentActivityTest {

    @Test
    fun ticksChangeScoreAndRiskThenSubmitSaves() {
        // The controller is kept, not only the activity, because the same controller recreates the
        // activity at the end.
        val controller = Robolectric.buildActivity(FallAssessmentActivity::class.java).setup()
        val activity = controller.get()
        val questions = activity.findViewById<LinearLayout>(R.id.ll_questions_container)
        // The loop below and the recreation check both index rows 0 to 9, and they rely on this
        // count of ten.
        assertEquals(10, questions.childCount)
        // Starting with no assessment for today ties the saved record read later to this submit
        // alone.
        assertFalse(FallAssessmentStore.isAssessedToday())

        // The first three rows are ticked. The saved ids come back as 1, 2 and 3, so row i carries
        // id i + 1. Three ticks give a score starting with "3" and the 中危 badge.
        for (i in 0 until 3) questions.getChildAt(i).findViewById<CheckBox>(R.id.checkbox).performClick()
        assertTrue(activity.findViewById<TextView>(R.id.tv_score).text.startsWith("3"))
        assertTrue(activity.findViewById<TextView>(R.id.tv_risk_badge).text.contains("中危"))

        activity.findViewById<View>(R.id.btn_submit).performClick()
        // The !! fails the test if submit stored nothing.
        val saved = FallAssessmentStore.getLatestAssessment()!!
        assertEquals(setOf(1, 2, 3), saved.checkedIds)
        assertEquals("中危", saved.riskLevel)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_saved_result).visibility)
        // After saving, the submit button's text changes to the already-done string.
        assertEquals(activity.getString(R.string.fall_already_done), activity.findViewById<TextView>(R.id.btn_submit).text)

        // recreate() destroys and rebuilds the activity. The rows ticked afterwards must be
        // exactly 0, 1 and 2, and the score must come back too.
        val recreated = controller.recreate().get()
        val rows = recreated.findViewById<LinearLayout>(R.id.ll_questions_container)
        assertEquals(listOf(0, 1, 2), (0 until 10).filter { rows.getChildAt(it).findViewById<CheckBox>(R.id.checkbox).isChecked })
        assertTrue(recreated.findViewById<TextView>(R.id.tv_score).text.startsWith("3"))
    }
}

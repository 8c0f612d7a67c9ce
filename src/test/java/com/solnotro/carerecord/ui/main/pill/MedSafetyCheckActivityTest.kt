/*
 * The medication safety check screen: two drugs added by hand that the engine's R3 rule flags
 * (an anticoagulant with an NSAID) rate CONFLICT with the bleeding risk shown; an empty drug
 * list is refused, and feedback given on it is kept but not synced; saving feedback syncs and
 * shows the receipt badge.
 */
package com.solnotro.carerecord.ui.main.pill

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.domain.MedicationSafetyEngine
import com.solnotro.carerecord.util.MedSafetyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MedSafetyCheckActivityTest {

    /**
     * addDrug types a name, clicks the category chip whose index equals the enum's ordinal, then
     * confirms. This picks the right chip only while the chip row lists the categories in enum
     * order.
     */
    private fun addDrug(activity: MedSafetyCheckActivity, name: String, category: MedicationSafetyEngine.DrugCategory) {
        activity.findViewById<EditText>(R.id.et_safety_drug_name).setText(name)
        activity.findViewById<LinearLayout>(R.id.chips_manual_category).getChildAt(category.ordinal).performClick()
        activity.findViewById<View>(R.id.btn_manual_add_confirm).performClick()
    }

    @Test
    fun conflictingDrugsRateConflictWithBleedingRisk() {
        val activity = Robolectric.buildActivity(MedSafetyCheckActivity::class.java).setup().get()
        addDrug(activity, "阿司匹林", MedicationSafetyEngine.DrugCategory.ANTICOAGULANT)
        addDrug(activity, "布洛芬", MedicationSafetyEngine.DrugCategory.NSAID)
        // Two drug rows show that both manual adds were accepted.
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.container_safety_drugs).childCount)

        // Running the check rates the listed drugs and fills in the report card.
        activity.findViewById<View>(R.id.btn_run_safety_check).performClick()

        // The badge shows the conflict wording, and the first risk row must mention bleeding risk.
        assertEquals("存在风险建议核对医嘱", activity.findViewById<TextView>(R.id.tv_report_rating_badge).text.toString())
        val risks = activity.findViewById<LinearLayout>(R.id.container_report_risks)
        assertTrue((risks.getChildAt(0) as TextView).text.contains("出血风险"))
        // The stored latest report must also carry CONFLICT, so the rating is saved as well as
        // shown.
        assertEquals(MedicationSafetyEngine.SafetyRating.CONFLICT, MedSafetyStore.getLatestReport()?.rating)
    }

    @Test
    fun emptyDrugListIsRefused() {
        val activity = Robolectric.buildActivity(MedSafetyCheckActivity::class.java).setup().get()
        // With no drugs listed, the check is refused with the empty-list toast, the report card
        // stays hidden and no report is stored.
        activity.findViewById<View>(R.id.btn_run_safety_check).performClick()

        assertEquals(activity.getString(R.string.med_safety_drug_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_safety_report).visibility)
        assertEquals(null, MedSafetyStore.getLatestReport())

        // Feedback is sent anyway. Advancing the main looper by 500 ms lets any delayed sync work
        // run before the results are read.
        activity.findViewById<View>(R.id.btn_feedback_sync).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // One history row appears while the badge keeps the local-only text, so feedback without a
        // report is kept but not synced.
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.container_feedback_history).childCount)
        assertEquals(null, MedSafetyStore.getLatestReport())
        assertEquals(activity.getString(R.string.med_safety_sync_local), activity.findViewById<TextView>(R.id.safety_sync_badge).text.toString())
    }

    @Test
    fun feedbackSyncShowsReceipt() {
        val activity = Robolectric.buildActivity(MedSafetyCheckActivity::class.java).setup().get()
        // A single drug is added and the check is never run before the feedback is sent.
        addDrug(activity, "硝苯地平", MedicationSafetyEngine.DrugCategory.ANTIHYPERTENSIVE)
        activity.findViewById<View>(R.id.btn_feedback_sync).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        // The receipt must read SYNCED, and its id must appear in the sync badge.
        val receipt = MedSafetyStore.getSyncReceipt()
        assertEquals(MedSafetyStore.SyncState.SYNCED, receipt.syncState)
        assertTrue(activity.findViewById<TextView>(R.id.safety_sync_badge).text.contains(receipt.syncReceiptId))
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.container_feedback_history).childCount)
    }
}

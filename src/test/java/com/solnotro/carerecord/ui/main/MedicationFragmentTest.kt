/*
 * The Medication tab as MainActivity shows it: adding a medicine with a period lists it on that
 * period's card, whose check-in rows (rebuilt while the list is open) mark it taken; a medicine
 * with no period is refused.
 */
package com.solnotro.carerecord.ui.main

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.MedicineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MedicationFragmentTest {

    /**
     * Builds a fresh MainActivity, switches to the Medication tab, opens the add form and types a
     * name. It leaves every period chip unpicked, which the refusal test relies on; the root is
     * returned so callers can fill the rest.
     */
    private fun openForm(): View {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateToMedication()
        shadowOf(Looper.getMainLooper()).idle()
        // `requireView` throws if the fragment's view does not exist yet, which is why the looper
        // is idled first.
        val root = activity.supportFragmentManager.fragments.filterIsInstance<MedicationFragment>().single().requireView()
        root.findViewById<View>(R.id.medication_btn_add).performClick()
        root.findViewById<EditText>(R.id.add_et_name).setText("阿司匹林")
        return root
    }

    /**
     * Reads the text of the TextView with the given id under this view as a plain String.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun addedMedicineShowsOnItsPeriodAndChecksIn() {
        val root = openForm()
        // Only a dosage and the morning chip are set on top of openForm's name.
        root.findViewById<EditText>(R.id.add_et_dosage).setText("1片")
        root.findViewById<View>(R.id.add_chip_morning).performClick()
        root.findViewById<View>(R.id.add_btn_save).performClick()

        assertEquals("已添加药品", ShadowToast.getTextOfLatestToast())
        // `single()` requires exactly one stored medicine, so this test assumes MedicineStore
        // starts empty.
        val med = MedicineStore.getMedicineList().single()
        assertEquals("阿司匹林", med.name)
        assertTrue(med.periodMorning && !med.periodNoon && !med.periodEvening && !med.periodNight)
        assertEquals(View.GONE, root.findViewById<View>(R.id.medication_add_card).visibility)
        // The morning card's description joins the name and the dosage with one space.
        assertEquals("阿司匹林 1片", root.text(R.id.medication_period_morning_desc))
        // The status reads checked over total for the period: 0 of 1 medicine here.
        assertEquals("0/1", root.text(R.id.medication_period_morning_status))
        assertEquals("还剩 1 次待服 · 已打卡 0 次", root.text(R.id.medication_header_stats))

        root.findViewById<View>(R.id.medication_period_morning).performClick()
        val list = root.findViewById<LinearLayout>(R.id.medication_period_morning_list)
        assertEquals("阿司匹林", list.getChildAt(0).findViewById<TextView>(R.id.medicine_name).text.toString())
        // The second medicine has no dosage and is also a morning medicine, making the morning
        // total 2.
        root.findViewById<View>(R.id.medication_btn_add).performClick()
        root.findViewById<EditText>(R.id.add_et_name).setText("二甲双胍")
        root.findViewById<View>(R.id.add_chip_morning).performClick()
        root.findViewById<View>(R.id.add_btn_save).performClick()
        assertEquals(2, list.childCount)
        // Row 0 is the first medicine. Clicking it records a check under the morning period label
        // that `isPeriodChecked` is queried with.
        list.getChildAt(0).performClick()

        assertTrue(MedicineStore.isPeriodChecked(med.id, "早晨"))
        // One of two is checked, so the status reads 1/2 and row 0 shows its check mark.
        assertEquals("1/2", root.text(R.id.medication_period_morning_status))
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.checkbox_check).visibility)
        // Once the last row is checked, the status switches to a completion text instead of 2/2,
        // the header reports 0 remaining and 2 checks, and the list collapses to GONE.
        list.getChildAt(1).performClick()
        assertEquals("已完成", root.text(R.id.medication_period_morning_status))
        assertEquals("还剩 0 次待服 · 已打卡 2 次", root.text(R.id.medication_header_stats))
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun medicineWithoutPeriodIsRefused() {
        // The name is filled by openForm, but no period chip is picked.
        val root = openForm()
        root.findViewById<View>(R.id.add_btn_save).performClick()

        assertEquals("请至少选择一个服药时段", ShadowToast.getTextOfLatestToast())
        // Refusal stores nothing and keeps the form visible, so the user can pick a period and
        // save again.
        assertTrue(MedicineStore.getMedicineList().isEmpty())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.medication_add_card).visibility)
    }
}

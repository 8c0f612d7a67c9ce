/*
 * AbnormalEventActivity: an empty description is refused with its toast; a described event with
 * a type is stored and counted.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.View
import android.widget.EditText
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AbnormalEventStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AbnormalEventActivityTest {

    @Test
    fun emptyDescriptionRefusedThenEventCounted() {
        val activity = Robolectric.buildActivity(AbnormalEventActivity::class.java).setup().get()
        // A type chip is picked first, so the refusal below can only come from the empty
        // description.
        activity.findViewById<View>(R.id.abnormal_chip_fall).performClick()
        activity.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(activity.getString(R.string.abnormal_toast_desc_required), ShadowToast.getTextOfLatestToast())
        // The refused save stores nothing.
        assertEquals(0, AbnormalEventStore.getCount())

        activity.findViewById<EditText>(R.id.et_desc).setText("起夜时在卫生间滑倒")
        // With a description filled in, the save is accepted.
        activity.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(1, AbnormalEventStore.getCount())
        // A newly saved event counts as pending, and the activity finishes itself after the save.
        assertEquals(1, AbnormalEventStore.getPendingCount())
        assertTrue(activity.isFinishing)
    }
}

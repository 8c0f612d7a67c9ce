/*
 * ProfileSetupActivity: a blank name is refused, a saved profile shows on ProfileViewActivity, and
 * edit mode starts from the stored profile.
 */
package com.solnotro.carerecord.ui.profile

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileSetupActivityTest {

    /**
     * type is a local extension that sets the text of the EditText with the given id.
     */
    private fun ProfileSetupActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun blankNameIsRefused() {
        val activity = Robolectric.buildActivity(ProfileSetupActivity::class.java).setup().get()
        // A name of spaces only counts as blank.
        activity.type(R.id.et_name, "   ")
        activity.findViewById<View>(R.id.btn_save).performClick()

        assertEquals(activity.getString(R.string.profile_toast_name_required), ShadowToast.getTextOfLatestToast())
        assertFalse(ProfileStore.isProfileFilled())
        // The screen stays open after the refusal, so the name can be corrected.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun savedProfileShowsOnViewAndPrefillsEdit() {
        val setup = Robolectric.buildActivity(ProfileSetupActivity::class.java).setup().get()
        // Only the name, age, allergies and first contact's phone are filled in before saving.
        setup.type(R.id.et_name, "王奶奶")
        setup.type(R.id.et_age, "82")
        setup.type(R.id.et_allergies, "青霉素")
        setup.type(R.id.et_c1_phone, "13800000000")
        setup.findViewById<View>(R.id.btn_save).performClick()
        // A successful save finishes the setup screen.
        assertTrue(setup.isFinishing)

        // The view screen is built after the save and shows the stored profile.
        val view = Robolectric.buildActivity(ProfileViewActivity::class.java).setup().get()
        assertEquals("王奶奶", view.findViewById<TextView>(R.id.tv_pv_name).text.toString())
        // The age leads a combined age-and-gender line as "82岁", and the allergy text ends its
        // line.
        assertTrue(view.findViewById<TextView>(R.id.tv_pv_age_gender).text.startsWith("82岁"))
        assertTrue(view.findViewById<TextView>(R.id.tv_pv_allergies).text.endsWith("青霉素"))

        // The extra_mode_edit flag opens the setup screen in edit mode.
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileSetupActivity::class.java)
            .putExtra("extra_mode_edit", true)
        val edit = Robolectric.buildActivity(ProfileSetupActivity::class.java, intent).setup().get()
        // In edit mode the phone field is prefilled from the stored profile.
        assertEquals("13800000000", edit.findViewById<EditText>(R.id.et_c1_phone).text.toString())
    }
}

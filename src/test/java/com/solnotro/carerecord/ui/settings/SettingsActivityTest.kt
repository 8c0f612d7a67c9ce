/*
 * SettingsActivity: the feedback dialog shows the e-mail and its copy button puts it on the
 * clipboard.
 */
package com.solnotro.carerecord.ui.settings

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.solnotro.carerecord.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun feedbackDialogCopiesEmail() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Tapping the feedback row opens a dialog, which is taken as the latest dialog shown.
        activity.findViewById<View>(R.id.row_feedback).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val email = activity.getString(R.string.feedback_email)
        // The dialog shows the address from the feedback_email string resource.
        assertEquals(email, dialog.findViewById<TextView>(R.id.tv_feedback_email).text.toString())

        // Copying must put exactly that string in the first clip item and confirm with the copied
        // toast.
        dialog.findViewById<View>(R.id.btn_feedback_copy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(email, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.feedback_email_copied), ShadowToast.getTextOfLatestToast())
    }
}

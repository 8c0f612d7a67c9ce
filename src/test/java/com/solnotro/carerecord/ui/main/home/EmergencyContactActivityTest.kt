/*
 * SOS card: a saved contact is shown and tapping it opens the dialer with the number.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.Intent
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmergencyContactActivityTest {

    @Test
    fun contactIsShownAndDialed() {
        // The profile is saved before the activity is built, so the activity can read it when it
        // is created.
        ProfileStore.saveProfile(
            ProfileStore.Profile(name = "王奶奶", contact1Name = "李梅", contact1Relation = "女儿", contact1Phone = "13800000000")
        )
        val activity = Robolectric.buildActivity(EmergencyContactActivity::class.java).setup().get()
        val c1 = activity.findViewById<TextView>(R.id.tv_c1)
        // The contact is shown as name, relation in full-width brackets, then the phone number.
        // The actual text is passed as the failure message.
        assertTrue(c1.text.toString(), c1.text.contains("李梅（女儿） 13800000000"))

        // `ACTION_DIAL` opens the dialer with the number filled in but does not place the call.
        c1.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        // The intent's data is the phone number behind a tel: scheme.
        assertEquals("tel:13800000000", intent.dataString)
    }
}

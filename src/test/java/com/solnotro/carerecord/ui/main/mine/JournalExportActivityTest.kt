/*
 * JournalExportActivity: with nothing recorded today the export is refused; with a mood stamp the
 * share renders the poster to a PNG in the cache and sends it through the FileProvider, its long
 * rows wrapped inside the poster's margins.
 */
package com.solnotro.carerecord.ui.main.mine

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.MoodStampStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so the written PNG can be decoded and
 * its pixel colours checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JournalExportActivityTest {

    @Test
    fun noDataRefused() {
        val activity = Robolectric.buildActivity(JournalExportActivity::class.java).setup().get()
        // Toasts raised during launch are cleared, so the toast read next comes from the share
        // click.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.export_share_btn).performClick()
        assertEquals(activity.getString(R.string.my_export_no_data), ShadowToast.getTextOfLatestToast())
        // No started activity means the refusal stops before any chooser is opened.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shareRendersPngThroughFileProvider() {
        // A mood stamp for today counts as enough recorded data for the export to go ahead.
        MoodStampStore.setToday(MoodStampStore.Stamp.SUNNY)
        val activity = Robolectric.buildActivity(JournalExportActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.export_share_btn).performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated, hence the suppression here and below.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI's authority must be the package name plus ".fileprovider", which shows
        // the PNG is shared through the FileProvider.
        assertEquals("${activity.packageName}.fileprovider", uri.authority)
        // The PNG is expected under the cache dir at journal_share/journal_<todayKey>.png.
        val file = File(activity.cacheDir, "journal_share/journal_${DateUtil.todayKey()}.png")
        val bytes = file.readBytes()
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertTrue(png.width > 0 && png.height > 0)
        val paper = ContextCompat.getColor(activity, R.color.paper_cream_bg)
        // The right margin is the last 10 dp of the image, converted to pixels by display density.
        // For example, density 2 and width 800 give columns 780 to 799.
        val rightMargin = (png.width - 10 * activity.resources.displayMetrics.density).toInt() until png.width
        // Every pixel in that strip must be the paper colour, so no wrapped row ran into the
        // margin.
        for (x in rightMargin) for (y in 0 until png.height) assertEquals(paper, png.getPixel(x, y))
    }
}

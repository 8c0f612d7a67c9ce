/*
 * The start: with the API stand-in serving on 127.0.0.1, App seeds the bundled data and MainActivity
 * shows Home and switches every tab; the run also saves a screenshot of the started app
 * (target/screenshots/main.png), which is how the README starts the app on this host.
 */
package com.solnotro.carerecord.ui.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.solnotro.carerecord.ApiStubTest
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DrugPediaStore
import com.solnotro.carerecord.util.EncStore
import com.solnotro.carerecord.util.FestivalStore
import com.solnotro.carerecord.util.LessonStore
import com.solnotro.carerecord.util.SeedStore
import com.solnotro.carerecord.util.TipStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs under Robolectric with native graphics, so drawing the decor view in saveScreenshot
 * produces real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : ApiStubTest() {

    /**
     * Returns the class of the one visible fragment in the activity's fragment manager. `single`
     * throws if none or several are visible, so each check also proves that the previous tab was
     * hidden.
     */
    private fun visibleTab(activity: MainActivity) =
        activity.supportFragmentManager.fragments.single { it.isVisible }::class.java

    @Test
    fun startSeedsStoresAndSwitchesEveryTab() {
        // These checks run before any activity is built, so they pass only if the stores were
        // filled when the application object was created for the test.
        assertTrue(SeedStore.isSeeded())
        assertTrue(EncStore.count() > 0 && TipStore.count() > 0 && DrugPediaStore.count() > 0)
        assertTrue(FestivalStore.count() > 0 && LessonStore.getAll().isNotEmpty())

        // `setup()` drives create, start, resume and visible, so the decor view has been laid out
        // and has a size by the time the screenshot is taken.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(HomeFragment::class.java, visibleTab(activity))
        saveScreenshot(activity)

        // `mapOf` keeps insertion order, so tabs are clicked in the listed order. Home comes last,
        // so the first click moves away from Home and the last one returns to it; each click
        // therefore changes the visible tab.
        val tabs = mapOf(
            R.id.tab_medication to MedicationFragment::class.java,
            R.id.tab_schedule to ScheduleFragment::class.java,
            R.id.tab_guidelines to GuidelinesFragment::class.java,
            R.id.tab_mine to MineFragment::class.java,
            R.id.tab_home to HomeFragment::class.java
        )
        for ((tabId, fragment) in tabs) {
            activity.findViewById<View>(tabId).performClick()
            // Idles the main looper so that any transaction the click posted runs before the
            // visible fragment is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(fragment, visibleTab(activity))
            // The clicked tab view itself must also report itself as selected, not just swap the
            // fragment.
            assertTrue(activity.findViewById<View>(tabId).isSelected)
        }

        // No looper idle follows these navigate calls, so the asserts rely on each change being
        // visible as soon as the call returns. `navigateToClass` is expected to land on
        // GuidelinesFragment.
        activity.navigateToClass()
        assertEquals(GuidelinesFragment::class.java, visibleTab(activity))
        activity.navigateToSchedule()
        assertEquals(ScheduleFragment::class.java, visibleTab(activity))
        activity.navigateToMedication()
        assertEquals(MedicationFragment::class.java, visibleTab(activity))
    }

    /**
     * Draws the window's decor view into an ARGB bitmap and writes it as a PNG file relative to
     * the test's working directory.
     */
    private fun saveScreenshot(activity: MainActivity) {
        val root = activity.window.decorView
        // `createBitmap` rejects a zero width or height, so an unmeasured view yields a 1x1 image
        // instead of an exception.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // `mkdirs` creates the screenshots directory when it is missing and does nothing when it
        // already exists.
        val out = File("target/screenshots/main.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect; `use` closes the stream even
        // if compress throws.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A zero-length file would mean compress wrote nothing.
        assertTrue(out.length() > 0)
    }
}

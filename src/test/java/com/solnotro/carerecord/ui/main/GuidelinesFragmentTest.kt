/*
 * The Guidelines tab with the seeded lessons: a category chip filters the cards, and a lesson
 * made a favourite in LessonDetailActivity is the one the favourites tab lists.
 */
package com.solnotro.carerecord.ui.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.classroom.LessonDetailActivity
import com.solnotro.carerecord.util.LessonStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GuidelinesFragmentTest {

    @Test
    fun categoryFiltersAndDetailFavouriteShowsUnderFavourites() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the pending tab switch, so the GuidelinesFragment is attached before it is
        // looked up.
        activity.navigateToClass()
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if the tab switch left zero or several GuidelinesFragments.
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<GuidelinesFragment>().single()
        val root = fragment.requireView()
        val list = root.findViewById<LinearLayout>(R.id.class_list)
        val categories = root.findViewById<LinearLayout>(R.id.class_category_row)
        fun titles() = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.lesson_title).text.toString()
        }
        assertEquals(LessonStore.getAll().size, list.childCount)
        // The chip row is 全部 followed by every category in LessonStore order.
        assertEquals(listOf("全部") + LessonStore.categories(), (0 until categories.childCount).map {
            (categories.getChildAt(it) as TextView).text.toString()
        })

        // Child 2 is the second category, since child 0 is 全部: with chips [全部, c0, c1] this taps
        // c1, which matches categories()[1].
        categories.getChildAt(2).performClick()
        val category = LessonStore.categories()[1]
        // The filtered list keeps the store's order.
        assertEquals(LessonStore.getAll().filter { it.category == category }.map { it.title }, titles())

        val lesson = LessonStore.getAll().first()
        val intent = Intent(activity, LessonDetailActivity::class.java)
            .putExtra(LessonDetailActivity.EXTRA_LESSON_ID, lesson.id)
        val detail = Robolectric.buildActivity(LessonDetailActivity::class.java, intent).setup().get()
        // The detail body shows one view per lesson block.
        assertEquals(lesson.blocks.size, detail.findViewById<LinearLayout>(R.id.lesson_detail_body).childCount)
        val fav = detail.findViewById<TextView>(R.id.lesson_detail_fav_btn)
        // The favourite tap writes to LessonStore and relabels the button.
        fav.performClick()
        assertTrue(LessonStore.isFavorite(lesson.id))
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())
        assertEquals("已收藏", fav.text.toString())

        // The chip goes back to 全部 before the favourites tab opens, so the earlier category pick
        // cannot leave the starred lesson out.
        categories.getChildAt(0).performClick()
        root.findViewById<View>(R.id.class_tab_fav).performClick()
        // Only the lesson starred in the detail screen is listed.
        assertEquals(listOf(lesson.title), titles())
        // The starred card also shows its favourite mark.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.lesson_fav_mark).visibility)
    }
}

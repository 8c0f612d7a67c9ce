/*
 * Reseeding replaces the lessons but keeps a lesson favourite the user set.
 */
package com.solnotro.carerecord.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SeedStoreTest {

    @Test
    fun favouriteSurvivesReseed() {
        val lessons = LessonStore.getAll()
        // Two lessons are needed: the first is marked favourite and the second is checked below as
        // never marked.
        assertTrue(lessons.size >= 2)
        val fav = lessons[0].id
        LessonStore.setFavorite(fav, true)

        // The test expects seedAllIfNeeded to return true once this flag is cleared.
        SeedStore.resetSeedFlag()
        assertTrue(SeedStore.seedAllIfNeeded(RuntimeEnvironment.getApplication()))

        assertTrue(LessonStore.isFavorite(fav))
        assertFalse(LessonStore.isFavorite(lessons[1].id))
        // The favourites list must hold exactly the one marked id, with no duplicate after
        // reseeding.
        assertTrue(LessonStore.favorites().map { it.id } == listOf(fav))
    }
}

/*
 * Stores a one-way flag in MMKVStore: it reads false until markCompleted is called, then true.
 */
package com.solnotro.carerecord.util

/**
 * 首次上手提示是否已完成。
 */
object OnboardingPrefs {

    private const val KEY_DONE = "feature_onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_DONE, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_DONE, true)
    }
}

/*
 * Keeps three pieces of daily mood data in MMKVStore: a stamp, a set of body tags and a free-text
 * note. Each is stored as a pair, a value key plus a date key set to DateUtil.todayKey() at write
 * time. Each read first compares the stored date with today's key. Old values stay in storage
 * until they are overwritten or removed. The enums map the persisted key strings to display
 * resources, and todaySummaryLine combines the three readers into one line.
 */
package com.solnotro.carerecord.util

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.solnotro.carerecord.R

/**
 * 今日心情章、身体小记、心情小记：仅本机 MMKV，按日期-key 区分，非今日的数据视为空。
 */
object MoodStampStore {

    /**
     * Each item has its own date key, so the three items expire independently; setting a stamp
     * does not refresh the body tags' date.
     */
    private const val KEY_STAMP_DATE = "mood_stamp_date"
    private const val KEY_STAMP_KEY = "mood_stamp_key"
    private const val KEY_BODY_TAGS_DATE = "mood_body_tags_date"
    private const val KEY_BODY_TAGS_CSV = "mood_body_tags_csv"
    private const val KEY_MOOD_NOTE_DATE = "mood_note_date"
    private const val KEY_MOOD_NOTE_TEXT = "mood_note_text"
    private const val KEY_STAMP_HIST_PREFIX = "mood_stamp_hist_"

    /**
     * Only the key string is persisted, so changing a key makes values stored under the old string
     * unreadable.
     */
    enum class Stamp(
        val key: String,
        @DrawableRes val iconRes: Int,
        @ColorRes val colorRes: Int,
        @DrawableRes val bgRes: Int,
        @StringRes val labelRes: Int,
    ) {
        SUNNY("sunny", R.drawable.stamp_sunny, R.color.stamp_sunny_bg, R.drawable.bg_stamp_sunny, R.string.stamp_sunny),
        CALM("calm", R.drawable.stamp_calm, R.color.stamp_calm_bg, R.drawable.bg_stamp_calm, R.string.stamp_calm),
        TEA("tea", R.drawable.stamp_tea, R.color.stamp_tea_bg, R.drawable.bg_stamp_tea, R.string.stamp_tea),
        WALK("walk", R.drawable.stamp_walk, R.color.stamp_walk_bg, R.drawable.bg_stamp_walk, R.string.stamp_walk),
        WARM("warm", R.drawable.stamp_warm, R.color.stamp_warm_bg, R.drawable.bg_stamp_warm, R.string.stamp_warm),
        SMILE("smile", R.drawable.stamp_smile, R.color.stamp_smile_bg, R.drawable.bg_stamp_smile, R.string.stamp_smile),
        ;

        companion object {
            /**
             * Returns null for a null or unrecognised key, which today() passes on as "no stamp".
             */
            fun from(key: String?): Stamp? = entries.find { it.key == key }
        }
    }

    enum class BodyTag(
        val key: String,
        @StringRes val labelRes: Int,
    ) {
        SLEPT_WELL("slept_well", R.string.mood_body_tag_sleep),
        GOOD_APPETITE("good_appetite", R.string.mood_body_tag_appetite),
        ENERGETIC("energetic", R.string.mood_body_tag_energy),
        TIRED("tired", R.string.mood_body_tag_tired),
        JOINT_SORE("joint_sore", R.string.mood_body_tag_joint),
        NEED_COMPANY("need_company", R.string.mood_body_tag_company),
        ;

        companion object {
            /**
             * Unknown keys give null and are dropped by the mapNotNull in todayBodyTags.
             */
            fun from(key: String?): BodyTag? = entries.find { it.key == key }
        }
    }

    fun today(): Stamp? {
        if (MMKVStore.getString(KEY_STAMP_DATE) != DateUtil.todayKey()) return null
        return Stamp.from(MMKVStore.getString(KEY_STAMP_KEY))
    }

    /**
     * Both keys are overwritten, so a second call on the same day replaces the earlier stamp. The
     * kind's history key stays set for stampHistoryCount, also after clearToday.
     */
    fun setToday(stamp: Stamp) {
        MMKVStore.putString(KEY_STAMP_DATE, DateUtil.todayKey())
        MMKVStore.putString(KEY_STAMP_KEY, stamp.key)
        MMKVStore.putBoolean(KEY_STAMP_HIST_PREFIX + stamp.key, true)
    }

    /**
     * Removing either key would already make today() return null; both are removed so no old stamp
     * value remains.
     */
    fun clearToday() {
        MMKVStore.remove(KEY_STAMP_KEY)
        MMKVStore.remove(KEY_STAMP_DATE)
    }

    fun hasToday(): Boolean = today() != null

    fun todayBodyTags(): Set<BodyTag> {
        if (MMKVStore.getString(KEY_BODY_TAGS_DATE) != DateUtil.todayKey()) return emptySet()
        val csv = MMKVStore.getString(KEY_BODY_TAGS_CSV, "")
        if (csv.isBlank()) return emptySet()
        // Example: a stored "tired, energetic,foo" gives {TIRED, ENERGETIC}, because each part is
        // trimmed, the unknown "foo" is dropped and duplicates collapse in the set.
        return csv.split(",").mapNotNull { BodyTag.from(it.trim()) }.toSet()
    }

    fun toggleTodayBodyTag(tag: BodyTag): Set<BodyTag> {
        val cur = todayBodyTags().toMutableSet()
        // add returns false when the tag is already present, so one call either adds or removes.
        // Example: {TIRED} toggled with TIRED becomes {}, which is saved as an empty CSV under
        // today's date and read back as an empty set.
        if (!cur.add(tag)) cur.remove(tag)
        setTodayBodyTags(cur)
        return cur
    }

    fun setTodayBodyTags(tags: Set<BodyTag>) {
        MMKVStore.putString(KEY_BODY_TAGS_DATE, DateUtil.todayKey())
        // Keys are joined with a bare comma; none of the shown keys contains a comma, which the
        // split in todayBodyTags relies on.
        MMKVStore.putString(KEY_BODY_TAGS_CSV, tags.joinToString(",") { it.key })
    }

    fun todayNote(): String {
        if (MMKVStore.getString(KEY_MOOD_NOTE_DATE) != DateUtil.todayKey()) return ""
        return MMKVStore.getString(KEY_MOOD_NOTE_TEXT, "")
    }

    fun setTodayNote(note: String) {
        val t = note.trim()
        // A blank note clears both keys instead of storing an empty string; otherwise the trimmed
        // text is saved, so "  rest  " is stored as "rest".
        if (t.isEmpty()) {
            MMKVStore.remove(KEY_MOOD_NOTE_DATE)
            MMKVStore.remove(KEY_MOOD_NOTE_TEXT)
        } else {
            MMKVStore.putString(KEY_MOOD_NOTE_DATE, DateUtil.todayKey())
            MMKVStore.putString(KEY_MOOD_NOTE_TEXT, t)
        }
    }

    /** 今日一条摘要：印章·身体·心情 */
    fun todaySummaryLine(context: Context): String {
        // Parts are added only when present, always in the order stamp, tags, note. Example: a
        // stamp and a note with no tags give "<stamp label> · <note>"; with nothing recorded the
        // result is an empty string.
        val parts = mutableListOf<String>()
        val st = today()
        if (st != null) {
            parts.add(context.getString(st.labelRes))
        }
        val tags = todayBodyTags()
        if (tags.isNotEmpty()) {
            parts.add(tags.joinToString("、") { context.getString(it.labelRes) })
        }
        val note = todayNote()
        if (note.isNotBlank()) {
            parts.add(note)
        }
        return parts.joinToString(" · ")
    }

    /** 历史发过的印章种类数 */
    fun stampHistoryCount(): Int {
        // Checks only whether a per-kind history key exists, not its value, so the result ranges
        // from 0 to the number of Stamp entries.
        var c = 0
        for (s in Stamp.entries) {
            if (MMKVStore.contains(KEY_STAMP_HIST_PREFIX + s.key)) c++
        }
        return c
    }
}

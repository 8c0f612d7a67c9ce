/*
 * Stores the seeded lessons as one JSON list in MMKVStore; saveAll replaces the whole list and
 * every read decodes it again. Favourites are kept apart from the list, one boolean per lesson
 * under lesson_fav_<id>, so replacing the lessons on a reseed leaves them as they were.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 健康课堂课程与收藏存储。
 */
object LessonStore {
    private const val KEY_LESSON_LIST = "lesson_list"
    private const val KEY_FAV_PREFIX = "lesson_fav_"

    /** 正文块类型；未知类型按段落显示。 */
    enum class BlockType { PARAGRAPH, QUOTE, TIP }

    /** type 保存为字符串（如 "TIP"），由 [blockType] 转成枚举。 */
    data class Block(
        val type: String = "PARAGRAPH",
        val text: String = "",
    ) {
        fun blockType(): BlockType =
            BlockType.entries.firstOrNull { it.name.equals(type.trim(), ignoreCase = true) } ?: BlockType.PARAGRAPH
    }

    /** 各字段都有缺省值，种子 JSON 缺字段时不会得到 null。 */
    data class Lesson(
        val id: String = "",
        val title: String = "",
        val summary: String = "",
        val category: String = "",
        val readTime: Int = 0,
        val coverIcon: String = "",
        val coverColor: String = "",
        val blocks: List<Block> = emptyList(),
    )

    fun getAll(): List<Lesson> {
        val json = MMKVStore.getString(KEY_LESSON_LIST, "[]")
        return try {
            val type = object : TypeToken<List<Lesson>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun saveAll(list: List<Lesson>) {
        MMKVStore.putString(KEY_LESSON_LIST, Gson().toJson(list))
    }

    fun byId(id: String?): Lesson? {
        if (id.isNullOrEmpty()) return null
        return getAll().find { it.id == id }
    }

    /** 分类按课程出现顺序去重，空分类不列出。 */
    fun categories(): List<String> = getAll().map { it.category }.filter { it.isNotBlank() }.distinct()

    fun favorites(): List<Lesson> = getAll().filter { isFavorite(it.id) }

    fun isFavorite(id: String): Boolean = MMKVStore.getBoolean(KEY_FAV_PREFIX + id, false)

    fun setFavorite(id: String, favorite: Boolean) {
        MMKVStore.putBoolean(KEY_FAV_PREFIX + id, favorite)
    }

    /** 切换收藏，返回切换后的状态。 */
    fun toggleFavorite(id: String): Boolean {
        val now = !isFavorite(id)
        setFavorite(id, now)
        return now
    }
}

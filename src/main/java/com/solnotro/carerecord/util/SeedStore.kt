/*
 * Loads bundled JSON assets and writes each module's list into its store, recording completion as
 * a boolean in MMKVStore. seedAllIfNeeded runs every per-module seeder, each of which parses its
 * asset through read and saves the result. The flag is set only when all of them succeed, so a
 * partial failure makes the next call redo every module.
 */
package com.solnotro.carerecord.util

import android.content.Context
import android.util.Log
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

/**
 * 首启种子数据初始化（离线内置种子，无网络依赖）。
 *
 * 首次调用时把所有模块的种子数据写入 MMKV；MMKVStore 里有一个标记位记录已种过。
 */
object SeedStore {
    /**
     * Changing this key makes isSeeded false on installs that were already seeded, so they seed
     * again.
     */
    private const val KEY_SEEDED = "seed_v2_2026"
    private const val TAG = "SeedStore"

    /** 是否已完成过一次种子初始化。 */
    fun isSeeded(): Boolean = MMKVStore.getBoolean(KEY_SEEDED, false)

    /**
     * 首启时一次性写入所有种子数据。
     * 每个模块都会尝试写入；全部成功时置标记位并返回 true，
     * 之前已初始化过或有模块失败时返回 false。
     */
    fun seedAllIfNeeded(ctx: Context): Boolean {
        // Already seeded and failed both return false, so callers cannot tell the two apart.
        if (isSeeded()) return false
        val appCtx = ctx.applicationContext
        // The infix `and` does not short-circuit, so a failure in the encouragements step still
        // lets the tip, pedia, lesson and festival steps run.
        val ok = seedEncouragements(appCtx) and
                seedHomeTips(appCtx) and
                seedDrugPedia(appCtx) and
                seedLessons(appCtx) and
                seedFestivals(appCtx)
        if (ok) MMKVStore.putBoolean(KEY_SEEDED, true)
        return ok
    }

    /** 重置标记。 */
    fun resetSeedFlag() {
        // After removal, the next seedAllIfNeeded call re-runs and overwrites every module.
        MMKVStore.remove(KEY_SEEDED)
    }

    // ---- per-module seeding ----

    private fun seedEncouragements(ctx: Context): Boolean {
        val list = read<EncStore.Encourage>(ctx, ASSET_ENC)
        if (list.isNullOrEmpty()) { Log.e(TAG, "$ASSET_ENC 解析失败或为空"); return false }
        EncStore.saveAll(list)
        return true
    }

    private fun seedHomeTips(ctx: Context): Boolean {
        val list = read<TipStore.HomeTip>(ctx, ASSET_TIP)
        if (list.isNullOrEmpty()) { Log.e(TAG, "$ASSET_TIP 解析失败或为空"); return false }
        TipStore.saveAll(list)
        return true
    }

    private fun seedDrugPedia(ctx: Context): Boolean {
        val list = read<DrugPediaStore.DrugCard>(ctx, ASSET_PEDIA)
        if (list.isNullOrEmpty()) { Log.e(TAG, "$ASSET_PEDIA 解析失败或为空"); return false }
        DrugPediaStore.saveAll(list)
        return true
    }

    private fun seedLessons(ctx: Context): Boolean {
        val list = read<LessonStore.Lesson>(ctx, ASSET_LESSON)
        if (list.isNullOrEmpty()) { Log.e(TAG, "$ASSET_LESSON 解析失败或为空"); return false }
        LessonStore.saveAll(list)
        // The default is written only where no favorite key exists yet, so a user's favorites
        // survive a later reseed.
        list.forEach { if (!MMKVStore.contains("lesson_fav_${it.id}")) LessonStore.setFavorite(it.id, false) }
        return true
    }

    private fun seedFestivals(ctx: Context): Boolean {
        val list = read<FestivalStore.Festival>(ctx, ASSET_FESTIVAL)
        if (list.isNullOrEmpty()) { Log.e(TAG, "$ASSET_FESTIVAL 解析失败或为空"); return false }
        FestivalStore.saveAll(list)
        return true
    }

    /** 读 asset 的顶层 {"items":[...]} JSON，拿里面的 JSON 数组构造 List。 */
    private inline fun <reified T> read(ctx: Context, assetName: String): List<T>? {
        return try {
            val raw = ctx.assets.open(assetName).bufferedReader().use { it.readText() }
            val root = JsonParser.parseString(raw)
            // A missing asset, malformed JSON or a wrong shape all return null, and the caller
            // logs that as a failure.
            if (!root.isJsonObject) return null
            val items = root.asJsonObject.getAsJsonArray(KEY_ITEMS) ?: return null
            // T is reified so the TypeToken captures the real element type instead of an erased
            // List.
            SeedGson.gson.fromJson(items.toString(), object : TypeToken<List<T>>() {}.type)
        } catch (e: Exception) {
            Log.e(TAG, "read($assetName) 异常", e)
            null
        }
    }

    // asset 文件名
    private const val ASSET_ENC = "encouragements.json"
    private const val ASSET_TIP = "home_tips.json"
    private const val ASSET_PEDIA = "drug_pedia.json"
    private const val ASSET_LESSON = "health_lessons.json"
    private const val ASSET_FESTIVAL = "festivals.json"

    private const val KEY_ITEMS = "items"
}

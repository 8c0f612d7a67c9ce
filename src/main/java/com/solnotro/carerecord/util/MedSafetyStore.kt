/*
 * Stores the medication-safety check state as JSON strings in MMKVStore, using one shared Gson
 * instance: the drug list, the latest evaluation snapshot, today's confirmed periods, care
 * feedback and a sync receipt. Every read parses the stored JSON. When the value is missing or
 * cannot be parsed, the read falls back to an empty list, an empty set, null or a default receipt.
 * Writes that change the drug list, confirmed periods or feedback call markLocalDirty, which turns
 * a SYNCED receipt back into LOCAL_ONLY; only saveSyncReceipt sets SYNCED. Confirmed periods are
 * tied to a stored date key and are wiped the first time they are read or written on a new day.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solnotro.carerecord.domain.MedicationSafetyEngine.DosageForm
import com.solnotro.carerecord.domain.MedicationSafetyEngine.DrugCategory
import com.solnotro.carerecord.domain.MedicationSafetyEngine.MealTiming
import com.solnotro.carerecord.domain.MedicationSafetyEngine.MedPeriod
import com.solnotro.carerecord.domain.MedicationSafetyEngine.SafetyDrugItem
import com.solnotro.carerecord.domain.MedicationSafetyEngine.SafetyRating
import com.solnotro.carerecord.domain.MedicationSafetyEngine.SafetyReport
import com.solnotro.carerecord.domain.MedicationSafetyEngine.SafetyRisk
import java.util.UUID

/**
 * 药安全核对数据同步仓库。
 *
 * 管理所有「今日核对」所需的本地状态：
 *   · 药物库 —— 用户维护的 SafetyDrugItem 列表
 *   · 最新评估结果 —— 评级、风险列表、核对药物数、摘要文本 + 时间戳 + 日期
 *   · 今日核对状态 —— 记录当天用户已核对的时段，日期切换后归零
 *   · 照护反馈 —— FeedbackRecord 轻量记录（舒服程度 + 可选备注）
 *   · 同步状态 —— 本地 / 已云端同步
 *
 * 存储键：
 *   - med_safety_drug_list      药物清单（SafetyDrugItem 列表）
 *   - med_safety_latest_report   最新评估快照（SavedSafetySnapshot）
 *   - med_safety_confirm_date    当日核对日期，日期不一致时清空所有确认
 *   - med_safety_confirm_periods 当日已核对的时段（MedPeriod 名称列表）
 *   - med_safety_feedback_list   反馈记录列表（FeedbackRecord）
 *   - med_safety_sync_receipt    同步回执（SyncReceipt）
 */
object MedSafetyStore {

    // ── MMKV Keys ──

    private const val KEY_DRUG_LIST = "med_safety_drug_list"
    /**
     * Holds one serialized SavedSafetySnapshot. Saving a new report overwrites it, so only the
     * latest evaluation is kept.
     */
    private const val KEY_LATEST_REPORT = "med_safety_latest_report"
    /**
     * Holds the DateUtil.todayKey() value for the day the confirmed periods belong to. It is
     * compared by plain string equality.
     */
    private const val KEY_CONFIRM_DATE = "med_safety_confirm_date"
    /**
     * Stored as a JSON array of MedPeriod names rather than enum objects, so names that match no
     * enum constant are dropped on read.
     */
    private const val KEY_CONFIRM_PERIODS = "med_safety_confirm_periods"
    private const val KEY_FEEDBACK_LIST = "med_safety_feedback_list"
    /**
     * Holds a single SyncReceipt, which markLocalDirty rewrites after local changes.
     */
    private const val KEY_SYNC_RECEIPT = "med_safety_sync_receipt"

    /**
     * Shared by all reads and writes. The list reads pass TypeToken types because generic element
     * types are erased at runtime.
     */
    private val gson = Gson()

    // ── 药物库 CRUD ──

    /**
     * 获取全部已录入药物。返回空列表表示尚未录入任何药物。
     */
    fun getSafetyDrugs(): List<SafetyDrugItem> {
        // A missing key defaults to "[]", which parses to an empty list. A malformed value is
        // caught below and also gives an empty list, so callers cannot tell corrupted data from no
        // data.
        val json = MMKVStore.getString(KEY_DRUG_LIST, "[]")
        return try {
            val type = object : TypeToken<List<SafetyDrugItem>>() {}.type
            // Gson returns null for empty JSON input, hence the elvis fallback.
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * 全量替换药物清单。
     */
    fun saveSafetyDrugs(items: List<SafetyDrugItem>) {
        MMKVStore.putString(KEY_DRUG_LIST, gson.toJson(items))
        // Every change to the list, including add, remove and both imports, goes through here, so
        // any drug-list change demotes a SYNCED receipt.
        markLocalDirty()
    }

    /**
     * 在药物清单末尾追加单个药物条目。
     */
    fun addSafetyDrug(item: SafetyDrugItem) {
        // Reads, appends to and rewrites the whole list. Unlike the import paths it has no name
        // check, so the same item can be appended twice.
        val list = getSafetyDrugs().toMutableList()
        list.add(item)
        saveSafetyDrugs(list)
    }

    /**
     * 根据 ID 移除一条药物条目。
     */
    fun removeSafetyDrug(id: String) {
        // Removes every entry with a matching id, not just the first. An unknown id still rewrites
        // the unchanged list and calls markLocalDirty.
        val list = getSafetyDrugs().filter { it.id != id }
        saveSafetyDrugs(list)
    }

    /**
     * 从现有 MedicineStore（备忘录服药列表）批量导入，自动跳过已存在的同名药物。
     *
     * 转换规则：
     *   · periodMorning/Noon/Evening/Night → 对应 MedPeriod 列表
     *   · 全空时默认归入早上
     *   · 药品类别 / 饭前饭后 / 剂型 → 根据药名关键词尽力推断，兜底 OTHER/ANY/NORMAL
     *   · notes → 作为 SafetyDrugItem.notes 使用
     *
     * @return 成功导入的条目数（不含被跳过的重复条目）
     */
    fun importFromMedicineStore(): Int {
        val medicines = MedicineStore.getMedicineList()
        // Returning here, before any read or write, means an empty source never touches storage or
        // the sync state.
        if (medicines.isEmpty()) return 0

        val currentList = getSafetyDrugs().toMutableList()
        // Names are compared trimmed and lowercased, so " Metformin" and "metformin" count as the
        // same drug. The set is mutable so duplicates within one import batch are skipped too.
        val existingNames = currentList.map { it.name.trim().lowercase() }.toMutableSet()

        var importedCount = 0
        for (med in medicines) {
            val normalizedName = med.name.trim().lowercase()
            // Blank names are skipped, so they never become entries.
            if (normalizedName.isBlank() || existingNames.contains(normalizedName)) continue

            // 推断时段
            val periods = mutableListOf<MedPeriod>()
            if (med.periodMorning) periods.add(MedPeriod.MORNING)
            if (med.periodNoon) periods.add(MedPeriod.NOON)
            if (med.periodEvening) periods.add(MedPeriod.EVENING)
            if (med.periodNight) periods.add(MedPeriod.NIGHT)
            // A medicine with no period flag set still gets one period, so every imported item has
            // a non-empty periods list.
            if (periods.isEmpty()) periods.add(MedPeriod.MORNING)

            // 推断药品类别（按药名关键词兜底）
            val category = inferCategory(med.name, med.notes)

            // 推断饭前饭后
            val timing = inferMealTiming(med.name, med.notes, periods)

            // 推断剂型
            val form = inferDosageForm(med.name, med.notes)

            // The id is the source id prefixed with "med_", which keeps these ids apart from the
            // "pedia_" ids created by mapDrugPediaCard.
            currentList.add(
                SafetyDrugItem(
                    id = "med_${med.id}",
                    name = med.name.trim(),
                    category = category,
                    periods = periods,
                    mealTiming = timing,
                    dosageForm = form,
                    dosage = med.dosage,
                    notes = med.notes,
                )
            )
            // Recording the name at once makes a later medicine in this loop with the same
            // normalized name count as existing.
            existingNames.add(normalizedName)
            importedCount++
        }

        // Saving only when something was added avoids a write, and avoids demoting the sync
        // receipt, when every medicine was skipped.
        if (importedCount > 0) {
            saveSafetyDrugs(currentList)
        }
        // Skipped duplicates and blank names are not counted. For example, 3 source medicines with
        // 1 already present return 2.
        return importedCount
    }

    /**
     * 从「关键药品备忘录」（DrugPediaStore）批量导入参考药品，自动跳过已存在的同名药物。
     * 服药时段按药名推断，默认归入早上。
     *
     * @return 成功导入的条目数
     */
    fun importFromDrugPedia(): Int {
        val cards = DrugPediaStore.getAll()
        // An empty reference list returns 0 without reading the current drug list or writing
        // anything.
        if (cards.isEmpty()) return 0

        val currentList = getSafetyDrugs().toMutableList()
        val existingNames = currentList.map { it.name.trim().lowercase() }.toMutableSet()

        var count = 0
        for (card in cards) {
            val normalized = card.name.trim().lowercase()
            // Uses the same trimmed, lowercased comparison as importFromMedicineStore, and it
            // includes names added earlier in this loop.
            if (normalized.isBlank() || existingNames.contains(normalized)) continue

            currentList.add(mapDrugPediaCard(card))
            existingNames.add(normalized)
            count++
        }

        if (count > 0) saveSafetyDrugs(currentList)
        return count
    }

    /**
     * 将单张备忘录药品卡片添加为安全核对条目。
     *
     * @return true 表示本次新增成功；false 表示目标药品已经存在
     */
    fun addFromDrugPediaCard(card: DrugPediaStore.DrugCard): Boolean {
        val list = getSafetyDrugs().toMutableList()
        val normalizedName = card.name.trim().lowercase()
        // Uses the same name normalization as the batch imports. A card matching an existing name
        // leaves storage untouched and returns false.
        if (list.any { it.name.trim().lowercase() == normalizedName }) return false
        list.add(mapDrugPediaCard(card))
        saveSafetyDrugs(list)
        return true
    }

    private fun mapDrugPediaCard(card: DrugPediaStore.DrugCard): SafetyDrugItem {
        // Merges alias, care and watch so keyword inference searches all of them, while the name
        // is passed separately.
        val combinedText = "${card.alias} ${card.care} ${card.watch}"
        // Periods are chosen from card.name only, not the merged text. The first matching branch
        // wins, and a name matching none of the listed keywords gets MORNING alone.
        val periods = when {
            card.name.contains("阿司匹林") -> listOf(MedPeriod.MORNING)
            card.name.contains("硝苯地平") -> listOf(MedPeriod.MORNING, MedPeriod.EVENING)
            card.name.contains("二甲双胍") -> listOf(MedPeriod.MORNING, MedPeriod.EVENING)
            else -> listOf(MedPeriod.MORNING)
        }

        // The name is stored exactly as it is on the card; only the duplicate checks use the
        // trimmed, lowercased form. Dosage-form inference also searches card.dosage, which the
        // category and timing inference do not see.
        return SafetyDrugItem(
            id = "pedia_${card.id}",
            name = card.name,
            category = inferCategory(card.name, combinedText),
            periods = periods,
            mealTiming = inferMealTiming(card.name, combinedText, periods),
            dosageForm = inferDosageForm(card.name, "${card.dosage} $combinedText"),
            dosage = card.dosage,
            notes = card.care,
        )
    }

    /** 按药名关键词推断药品分类 */
    private fun inferCategory(name: String, notes: String): DrugCategory {
        // Joins name and notes with a space and searches by substring. Branches are tested top to
        // bottom and the first hit wins, so text matching both a blood-pressure keyword and a
        // stomach keyword becomes ANTIHYPERTENSIVE.
        val text = "$name $notes"
        return when {
            text.contains("降压") || text.contains("硝苯地平") || text.contains("氨氯地平") ||
                text.contains("沙坦") || text.contains("普利") || text.contains("洛尔") ->
                DrugCategory.ANTIHYPERTENSIVE
            text.contains("降糖") || text.contains("二甲双胍") || text.contains("格列") ||
                text.contains("胰岛素") || text.contains("阿卡波糖") ->
                DrugCategory.HYPOGLYCEMIC
            text.contains("抗凝") || text.contains("抗血小板") || text.contains("阿司匹林") ||
                text.contains("氯吡格雷") || text.contains("华法林") || text.contains("利伐沙班") ->
                DrugCategory.ANTICOAGULANT
            text.contains("助眠") || text.contains("镇静") || text.contains("安眠") ||
                text.contains("佐匹克隆") || text.contains("艾司唑仑") || text.contains("唑吡坦") ->
                DrugCategory.SEDATIVE
            text.contains("止痛") || text.contains("解热") || text.contains("布洛芬") ||
                text.contains("塞来昔布") || text.contains("双氯芬酸") || text.contains("对乙酰氨基酚") ->
                DrugCategory.NSAID
            // The broad suffix check here also catches names not listed explicitly. Because this
            // branch is tested last, every earlier category takes precedence.
            text.contains("护胃") || text.contains("奥美拉唑") || text.contains("雷贝拉唑") ||
                text.contains("铝碳酸镁") || text.contains("拉唑") ->
                DrugCategory.GASTRIC
            else -> DrugCategory.OTHER
        }
    }

    /** 按药名关键词推断饭前饭后时机 */
    private fun inferMealTiming(name: String, notes: String, periods: List<MedPeriod>): MealTiming {
        val text = "$name $notes"
        // Keywords decide first. Only when none match do the periods decide: exactly [NIGHT] gives
        // BEDTIME, while [EVENING, NIGHT] or [MORNING] give ANY.
        return when {
            // After-meal wording is checked before before-meal wording, so notes containing both
            // give AFTER_MEAL.
            text.contains("随餐") || text.contains("餐后") || text.contains("饭后") -> MealTiming.AFTER_MEAL
            text.contains("空腹") || text.contains("餐前") || text.contains("饭前") -> MealTiming.BEFORE_MEAL
            // 仅夜间一个时段的药按睡前服用处理
            periods.size == 1 && periods[0] == MedPeriod.NIGHT -> MealTiming.BEDTIME
            else -> MealTiming.ANY
        }
    }

    /** 按药名关键词推断剂型 */
    private fun inferDosageForm(name: String, notes: String): DosageForm {
        val text = "$name $notes"
        return when {
            // Enteric-coated is tested before sustained or controlled release, so text matching
            // both gives ENTERIC_COATED. Anything else is NORMAL.
            text.contains("肠溶") -> DosageForm.ENTERIC_COATED
            text.contains("缓释") || text.contains("控释") -> DosageForm.SUSTAINED_RELEASE
            else -> DosageForm.NORMAL
        }
    }

    // ── 最新评估结果 CRUD ──

    /**
     * 存储最新一次安全评估快照。包含评级、风险列表、核对药物数、摘要文本以及评估时间戳和日期。
     */
    fun saveLatestReport(report: SafetyReport) {
        // The date key and timestamp are taken when the snapshot is saved. getLatestReport never
        // compares this key with today, so a snapshot from an earlier day is still returned.
        val dateKey = DateUtil.todayKey()
        val snapshot = SavedSafetySnapshot(
            rating = report.rating,
            risks = report.risks,
            checkedDrugCount = report.checkedDrugCount,
            summaryText = report.summaryText,
            evaluatedAt = System.currentTimeMillis(),
            dateKey = dateKey,
        )
        // This write does not call markLocalDirty, so saving a report leaves the sync state as it
        // is.
        MMKVStore.putString(KEY_LATEST_REPORT, gson.toJson(snapshot))
    }

    /**
     * 读取最新评估快照；不存在时返回 null。
     */
    fun getLatestReport(): SavedSafetySnapshot? {
        val json = MMKVStore.getString(KEY_LATEST_REPORT, "")
        // An absent key reads as "" and returns null. That null is what makes
        // getCompactStatusSummary show its not-yet-checked text.
        if (json.isBlank()) return null
        return try {
            gson.fromJson(json, SavedSafetySnapshot::class.java)
        } catch (_: Exception) {
            null
        }
    }

    // ── 今日核对状态 ──

    /**
     * 确保当前 MMKV 内的核对日期与今日一致；不一致时清空所有早/中/晚/睡觉的「已核对」标记。
     */
    private fun ensureTodayConfirmDate() {
        val todayKey = DateUtil.todayKey()
        val storedKey = MMKVStore.getString(KEY_CONFIRM_DATE, "")
        // Any mismatch resets the state, whether the stored key is missing or from another day.
        if (storedKey != todayKey) {
            // 日期切换：清零确认状态
            MMKVStore.putString(KEY_CONFIRM_DATE, todayKey)
            // The reset writes "[]" rather than clearing the key, so the reader parses an empty
            // array.
            MMKVStore.putString(KEY_CONFIRM_PERIODS, "[]")
        }
    }

    /**
     * 获取今日已核对的时段集合（空集合表示今日尚未核对任何时段）。
     */
    fun getConfirmedPeriods(): Set<MedPeriod> {
        // Runs on every read, so the first read on a new day already performs the reset writes.
        // Reading is therefore not free of side effects.
        ensureTodayConfirmDate()
        val json = MMKVStore.getString(KEY_CONFIRM_PERIODS, "[]")
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            val names: List<String> = gson.fromJson(json, type) ?: emptyList()
            // mapNotNull drops unknown names, and duplicate names collapse in the set.
            names.mapNotNull { name -> MedPeriod.values().firstOrNull { it.name == name } }.toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    /**
     * 查询某个时段是否今日已核对。
     */
    fun isPeriodConfirmed(period: MedPeriod): Boolean = getConfirmedPeriods().contains(period)

    /**
     * 标记某时段已核对或取消核对，日期校验随 setter 自动触发。
     */
    fun setPeriodConfirmed(period: MedPeriod, confirmed: Boolean) {
        ensureTodayConfirmDate()
        // The getter runs the date check again and returns only today's set. A confirmation made
        // just after midnight therefore starts from an empty set, not yesterday's periods.
        val current = getConfirmedPeriods().toMutableSet()
        if (confirmed) current.add(period) else current.remove(period)
        // The set is written back as a list of enum names. Confirming a period that is already
        // confirmed, or clearing one that is not, still writes and marks the data dirty.
        MMKVStore.putString(KEY_CONFIRM_PERIODS, gson.toJson(current.map { it.name }))
        markLocalDirty()
    }

    /**
     * 今日已核对的时段数量（0-4）。
     */
    fun getConfirmedPeriodCount(): Int = getConfirmedPeriods().size

    // ── 照护反馈 ──

    /**
     * 获取全部反馈记录（最新在前）。
     */
    fun getAllFeedbacks(): List<FeedbackRecord> {
        val json = MMKVStore.getString(KEY_FEEDBACK_LIST, "[]")
        return try {
            val type = object : TypeToken<List<FeedbackRecord>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * 获取今日的反馈列表。
     */
    fun getTodayFeedbacks(): List<FeedbackRecord> {
        val todayKey = DateUtil.todayKey()
        // Filters on the dateKey stamped when each record was created. Because the list is capped,
        // today's entries beyond the 30 newest are already gone.
        return getAllFeedbacks().filter { it.dateKey == todayKey }
    }

    /**
     * 添加一条反馈记录。同一天可多次反馈。
     */
    fun addFeedback(
        periodLabel: String,
        comfortLevel: String,
        note: String,
    ) {
        val list = getAllFeedbacks().toMutableList()
        // Inserting at index 0 keeps the list newest first. take(30) then keeps the 30 newest, so
        // a 31st feedback drops the oldest one.
        list.add(
            0, // 最新在前
            FeedbackRecord(
                periodLabel = periodLabel,
                comfortLevel = comfortLevel,
                note = note.trim(),
            ),
        )
        // 最多保留 30 条
        MMKVStore.putString(KEY_FEEDBACK_LIST, gson.toJson(list.take(30)))
        markLocalDirty()
    }

    /**
     * 记录最近一次同步回执。
     */
    fun saveSyncReceipt(receiptId: String, syncedAt: Long) {
        // The state is fixed to SYNCED and the date key to today, while the receipt id and sync
        // time come from the caller.
        val receipt = SyncReceipt(
            syncState = SyncState.SYNCED,
            syncReceiptId = receiptId,
            syncedAt = syncedAt,
            dateKey = DateUtil.todayKey(),
        )
        MMKVStore.putString(KEY_SYNC_RECEIPT, gson.toJson(receipt))
    }

    /**
     * 获取最近一次同步回执。
     */
    fun getSyncReceipt(): SyncReceipt {
        val json = MMKVStore.getString(KEY_SYNC_RECEIPT, "")
        // A missing receipt reads as the default: LOCAL_ONLY, an empty id and syncedAt 0.
        if (json.isBlank()) return SyncReceipt()
        return try {
            gson.fromJson(json, SyncReceipt::class.java) ?: SyncReceipt()
        } catch (_: Exception) {
            SyncReceipt()
        }
    }

    /** 本地数据变更后，把已同步的回执退回为仅本地状态 */
    private fun markLocalDirty() {
        val current = getSyncReceipt()
        // Only a SYNCED receipt is rewritten; a LOCAL_ONLY receipt is left as it is. The copy
        // keeps the id, sync time and date key.
        if (current.syncState == SyncState.SYNCED) {
            MMKVStore.putString(KEY_SYNC_RECEIPT, gson.toJson(current.copy(syncState = SyncState.LOCAL_ONLY)))
        }
    }

    // ── 快捷概览 ──

    /**
     * 生成药安全核对页的紧凑状态摘要字符串。
     */
    fun getCompactStatusSummary(): String {
        val report = getLatestReport()
        if (report == null) return "未核对"
        // The count goes through the date check, so it resets on a new day while the rating may
        // still come from an earlier day's snapshot. The denominator is the fixed 4; for example,
        // two confirmed periods give "<rating label> · 已确认 2/4 时段".
        val confirmed = getConfirmedPeriodCount()
        return "${report.rating.label} · 已确认 $confirmed/4 时段"
    }

    // ── 存储传输对象 ──

    /**
     * 保存到 MMKV 的评估快照。相较 [SafetyReport] 多出 [evaluatedAt] 和 [dateKey]，
     * 用于标注评估时刻和日期。
     */
    data class SavedSafetySnapshot(
        val rating: SafetyRating,
        val risks: List<SafetyRisk>,
        val checkedDrugCount: Int,
        val summaryText: String,
        val evaluatedAt: Long,
        val dateKey: String,
    )

    /**
     * 今日照护反馈记录。每次反馈带上时段标签、舒服程度和可选备注。
     */
    data class FeedbackRecord(
        val id: String = UUID.randomUUID().toString(),
        val periodLabel: String,
        val comfortLevel: String,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis(),
        val dateKey: String = DateUtil.todayKey(),
    )

    /**
     * 药安全核对同步状态：仅本地 / 已云端同步。
     */
    enum class SyncState {
        /**
         * The default state of a new or missing receipt. markLocalDirty also moves SYNCED back to
         * this state.
         */
        LOCAL_ONLY,
        SYNCED,
    }

    /**
     * 药安全核对同步回执。
     */
        data class SyncReceipt(
            val syncState: SyncState = SyncState.LOCAL_ONLY,
            val syncReceiptId: String = "",
            val syncedAt: Long = 0L,
            val dateKey: String = "",
        )
}

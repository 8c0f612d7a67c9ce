/*
 * Checks a medication list against five fixed local rules and also arranges it into per-period
 * pillbox groups, returning both in one report. evaluate is the only public entry point. It
 * returns early on an empty list; otherwise it runs R1 to R5 in order, appends each rule's risks,
 * builds the pillbox slots, and then derives the overall rating and summary text from the
 * collected severities. The rule functions and the slot builder read only the input list and share
 * no state, so the risk order in the report follows rule order, and within R4 it follows period
 * order.
 */
package com.solnotro.carerecord.domain

/**
 * 本地化中老年用药安全规则引擎。
 *
 * 实现边界：
 * - 所有规则均本地静态判定。
 * - 输出结构化风险描述与护理建议。
 *
 * 覆盖规则（5 条）：
 * 1. R1 同药理类别重复用药冲突
 * 2. R2 镇静助眠 + 降压药「夜跌」叠加风险
 * 3. R3 抗凝血药 + 解热镇痛药（NSAID）出血风险
 * 4. R4 餐时与同日时段服药冲突（空腹 vs 餐后分批）
 * 5. R5 缓释/肠溶类型服药规范提醒
 *
 * 另按早午晚睡前四大时间节点编排「智能分药盒」分组，自动标注空腹/餐后分批及整片吞服提示。
 */
object MedicationSafetyEngine {

    // ==================== 枚举与数据模型 ====================

    /** 药理类别（规则引擎核心识别字段） */
    enum class DrugCategory(val label: String) {
        ANTIHYPERTENSIVE("降压"),
        HYPOGLYCEMIC("降糖"),
        ANTICOAGULANT("抗凝"),
        SEDATIVE("镇静助眠"),
        NSAID("解热镇痛"),
        GASTRIC("护胃"),
        OTHER("其他")
    }

    /** 服药时段（早午晚三餐 + 睡前） */
    enum class MedPeriod(val label: String, val key: String) {
        MORNING("早晨", "早晨"),
        NOON("午间", "午间"),
        EVENING("晚间", "晚间"),
        NIGHT("睡前", "睡前")
    }

    /** 餐时关系 */
    enum class MealTiming(val label: String, val sortOrder: Int) {
        /**
         * sortOrder sets the order inside each pillbox slot: before-meal 0, any 1, after-meal 2,
         * bedtime 3. This puts first-batch drugs ahead of second-batch ones.
         */
        BEFORE_MEAL("空腹/餐前", 0),
        ANY("不限", 1),
        AFTER_MEAL("餐后", 2),
        BEDTIME("睡前", 3)
    }

    /** 剂型 */
    enum class DosageForm(val label: String) {
        NORMAL("普通片/粒"),
        SUSTAINED_RELEASE("缓释片"),
        ENTERIC_COATED("肠溶片")
    }

    /** 输入药品 DTO（引擎侧） */
    data class SafetyDrugItem(
        val id: String,
        val name: String,
        val category: DrugCategory = DrugCategory.OTHER,
        val periods: List<MedPeriod> = listOf(MedPeriod.MORNING),
        val mealTiming: MealTiming = MealTiming.ANY,
        val dosageForm: DosageForm = DosageForm.NORMAL,
        val dosage: String = "",
        val notes: String = ""
    ) {
        /** 是否为缓释/肠溶特殊制剂（按剂型或名称关键字识别） */
        fun isSpecialReleaseForm(): Boolean =
            dosageForm == DosageForm.SUSTAINED_RELEASE ||
                dosageForm == DosageForm.ENTERIC_COATED ||
                name.contains("缓释") ||
                name.contains("肠溶") ||
                name.contains("控释")
    }

    /** 风险严重度 */
    enum class RiskSeverity(val label: String) {
        /**
         * A single HIGH risk makes the overall rating CONFLICT; MEDIUM risks on their own only
         * give CAUTION.
         */
        HIGH("高风险警示"),
        MEDIUM("安全提醒")
    }

    /** 触发的规则标识 */
    enum class SafetyRule {
        DUPLICATE_CATEGORY,
        SEDATIVE_ANTIHYPERTENSIVE_FALL,
        ANTICOAGULANT_NSAID_BLEEDING,
        MEAL_TIMING_SPLIT,
        SPECIAL_DOSAGE_FORM
    }

    /** 单条安全风险 */
    data class SafetyRisk(
        val rule: SafetyRule,
        val severity: RiskSeverity,
        val title: String,
        val detail: String,
        val suggestion: String,
        val involvedDrugs: List<String>
    )

    /** 分药盒/时段槽中的一味药 */
    data class PillboxDrugEntry(
        val drug: SafetyDrugItem,
        val batchHint: String
    )

    /** 按时段分组的分药盒结果 */
    data class PillboxPeriodGroup(
        val period: MedPeriod,
        val entries: List<PillboxDrugEntry>,
        val hasMealSplitWarning: Boolean
    )

    /** 整体安全结论 */
    enum class SafetyRating(val label: String) {
        SAFE("安全"),
        CAUTION("需留意"),
        CONFLICT("存在风险建议核对医嘱")
    }

    /** 安全评估总报告 */
    data class SafetyReport(
        val rating: SafetyRating,
        val risks: List<SafetyRisk>,
        val pillboxSlots: List<PillboxPeriodGroup>,
        val checkedDrugCount: Int,
        val summaryText: String
    )

    // ==================== 评估入口 ====================

    /**
     * 全量评估：五条规则 + 智能分药盒，输出结构化安全报告。
     * 时间复杂度 O(n)。
     */
    fun evaluate(drugs: List<SafetyDrugItem>): SafetyReport {
        if (drugs.isEmpty()) {
            // The empty result has the same shape as buildPillboxSlots: one empty, split-free
            // group per period in MedPeriod order, so callers always get four slots.
            return SafetyReport(
                rating = SafetyRating.SAFE,
                risks = emptyList(),
                pillboxSlots = MedPeriod.values().map {
                    PillboxPeriodGroup(it, emptyList(), false)
                },
                checkedDrugCount = 0,
                summaryText = "尚未添加待核对药品，当前无用药冲突"
            )
        }

        /**
         * Risks are appended in rule order R1 to R5, and the report keeps that order.
         */
        val risks = mutableListOf<SafetyRisk>()

        // 规则 R1：同药理类别重复用药
        risks += evaluateDuplicateCategory(drugs)

        // 规则 R2：镇静助眠 + 降压药 夜跌叠加
        risks += evaluateSedativeAntihypertensive(drugs)

        // 规则 R3：抗凝血药 + NSAID 出血
        risks += evaluateAnticoagulantNsaid(drugs)

        // 规则 R4：餐时与时段冲突（空腹 vs 餐后分批）
        risks += evaluateMealTimingConflict(drugs)

        // 规则 R5：缓释/肠溶服药规范提醒
        risks += evaluateSpecialDosageForm(drugs)

        // 智能分药盒（联动时段编排与餐时信息）
        val pillboxSlots = buildPillboxSlots(drugs)

        /**
         * HIGH is checked before non-empty, so a mix such as one R3 risk plus one R5 risk rates
         * CONFLICT, not CAUTION.
         */
        val rating = when {
            risks.any { it.severity == RiskSeverity.HIGH } -> SafetyRating.CONFLICT
            risks.isNotEmpty() -> SafetyRating.CAUTION
            else -> SafetyRating.SAFE
        }

        /**
         * Both counts feed the summary. Under CAUTION there is no HIGH risk, so mediumCount equals
         * risks.size.
         */
        val highCount = risks.count { it.severity == RiskSeverity.HIGH }
        val mediumCount = risks.count { it.severity == RiskSeverity.MEDIUM }
        val summary = when (rating) {
            SafetyRating.SAFE -> "已核对 ${drugs.size} 味药，未发现配伍冲突与分服隐患"
            SafetyRating.CAUTION -> "已核对 ${drugs.size} 味药，有 $mediumCount 项服药细节需留意"
            // Example: R1 and R3 both fire (HIGH) and R5 fires (MEDIUM), giving highCount 2 and a
            // total of 3 risks.
            SafetyRating.CONFLICT -> "已核对 ${drugs.size} 味药，检出 $highCount 项重点风险（共 ${risks.size} 条），建议核对医嘱"
        }

        /**
         * checkedDrugCount is the raw list size, so repeated entries of the same drug are each
         * counted.
         */
        return SafetyReport(rating, risks, pillboxSlots, drugs.size, summary)
    }

    // ==================== R1：同药理类别重复用药 ====================

    private fun evaluateDuplicateCategory(drugs: List<SafetyDrugItem>): List<SafetyRisk> {
        val risks = mutableListOf<SafetyRisk>()
        // 仅对非 OTHER 类别做重复判定
        val classified = drugs.filter { it.category != DrugCategory.OTHER }
        // groupBy keeps categories in order of first appearance, which sets the order of the R1
        // risks. Only categories other than OTHER reach this point.
        val groups = classified.groupBy { it.category }
        groups.forEach { (category, members) ->
            if (members.size >= 2) {
                val names = members.map { it.name }.distinct()
                risks += SafetyRisk(
                    rule = SafetyRule.DUPLICATE_CATEGORY,
                    severity = RiskSeverity.HIGH,
                    title = "同药理类别重复用药：${category.label}类（${members.size} 种）",
                    detail = "同时包含 ${names.joinToString("、")}，同类药物叠加可能放大不良反应或导致药效过强。",
                    suggestion = "请核对处方是否为医生刻意联用或新旧药重复摆放，必要时咨询医师/药师。",
                    involvedDrugs = names
                )
            }
        }
        return risks
    }

    // ==================== R2：镇静助眠 + 降压药夜跌叠加 ====================

    private fun evaluateSedativeAntihypertensive(drugs: List<SafetyDrugItem>): List<SafetyRisk> {
        val risks = mutableListOf<SafetyRisk>()
        val sedatives = drugs.filter { it.category == DrugCategory.SEDATIVE }
        val antihypertensives = drugs.filter { it.category == DrugCategory.ANTIHYPERTENSIVE }
        // R2 needs at least one drug of each category and always produces at most one risk,
        // however many drugs match.
        if (sedatives.isEmpty() || antihypertensives.isEmpty()) return risks

        // 涉及夜间/睡前用药时风险更高
        val nightRelated = (sedatives.any {
            it.periods.contains(MedPeriod.NIGHT) ||
                it.periods.contains(MedPeriod.EVENING) ||
                it.mealTiming == MealTiming.BEDTIME
        } || antihypertensives.any {
            it.periods.contains(MedPeriod.NIGHT) || it.periods.contains(MedPeriod.EVENING)
        })

        // Names are listed with sedatives first and antihypertensives after, with duplicates
        // across both removed.
        val involved = (sedatives + antihypertensives).map { it.name }.distinct()
        risks += SafetyRisk(
            rule = SafetyRule.SEDATIVE_ANTIHYPERTENSIVE_FALL,
            severity = RiskSeverity.HIGH,
            title = "镇静助眠 + 降压药联用：警惕起夜跌倒",
            detail = "${involved.joinToString("、")} ${if (nightRelated) "且涉及晚间/睡前时段" else "同日联合使用"}，" +
                "夜间血压偏低叠加镇静困倦，易引发体位性头晕与起夜跌倒。",
            suggestion = "起夜前先开小夜灯，坚持“床边坐 30 秒再站立”，并向医生确认晚间降压药与助眠药间隔。",
            involvedDrugs = involved
        )
        return risks
    }

    // ==================== R3：抗凝血药 + NSAID 出血风险 ====================

    private fun evaluateAnticoagulantNsaid(drugs: List<SafetyDrugItem>): List<SafetyRisk> {
        val risks = mutableListOf<SafetyRisk>()
        val anticoagulants = drugs.filter { it.category == DrugCategory.ANTICOAGULANT }
        val nsaids = drugs.filter { it.category == DrugCategory.NSAID }
        // As in R2, one anticoagulant and one NSAID are enough, and the rule yields a single
        // combined risk.
        if (anticoagulants.isEmpty() || nsaids.isEmpty()) return risks

        val involved = (anticoagulants + nsaids).map { it.name }.distinct()
        risks += SafetyRisk(
            rule = SafetyRule.ANTICOAGULANT_NSAID_BLEEDING,
            severity = RiskSeverity.HIGH,
            title = "抗凝药 + 解热镇痛药（NSAID）冲突：出血风险升高",
            detail = "${involved.joinToString("、")} 联用会抑制血小板聚集并刺激胃黏膜，显著增加消化道及皮下出血风险。",
            suggestion = "切勿自行加服止痛/退热药，请立即核对医嘱，并密切留意牙龈出血、黑便或皮肤瘀斑。",
            involvedDrugs = involved
        )
        return risks
    }

    // ==================== R4：餐时与时段冲突（空腹 vs 餐后分批） ====================

    private fun evaluateMealTimingConflict(drugs: List<SafetyDrugItem>): List<SafetyRisk> {
        val risks = mutableListOf<SafetyRisk>()
        // Each period is checked on its own, so a drug scheduled in several periods takes part in
        // each check. Example: A is before-meal in MORNING and EVENING, and B is after-meal in
        // MORNING only; this gives one risk for MORNING and none for EVENING.
        MedPeriod.values().forEach { period ->
            val groupDrugs = drugs.filter { it.periods.contains(period) }
            val beforeMeal = groupDrugs.filter { it.mealTiming == MealTiming.BEFORE_MEAL }
            val afterMeal = groupDrugs.filter { it.mealTiming == MealTiming.AFTER_MEAL }
            // Only BEFORE_MEAL paired with AFTER_MEAL triggers this rule; ANY and BEDTIME drugs
            // never do. Each conflicting period gives exactly one MEDIUM risk.
            if (beforeMeal.isNotEmpty() && afterMeal.isNotEmpty()) {
                val beforeNames = beforeMeal.map { it.name }.distinct()
                val afterNames = afterMeal.map { it.name }.distinct()
                risks += SafetyRisk(
                    rule = SafetyRule.MEAL_TIMING_SPLIT,
                    severity = RiskSeverity.MEDIUM,
                    title = "${period.label}时段需分批送服（餐前 vs 餐后）",
                    detail = "${period.label}同时安排了空腹/餐前药（${beforeNames.joinToString("、")}）与餐后药（${afterNames.joinToString("、")}），" +
                        "混吃会影响吸收或刺激胃黏膜。",
                    suggestion = "请将${period.label}药盒分格摆放：先在餐前温水服 ${beforeNames.joinToString("、")}，" +
                        "进餐后再服 ${afterNames.joinToString("、")}。",
                    involvedDrugs = (beforeNames + afterNames).distinct()
                )
            }
        }
        return risks
    }

    // ==================== R5：缓释/肠溶特殊制剂规范 ====================

    private fun evaluateSpecialDosageForm(drugs: List<SafetyDrugItem>): List<SafetyRisk> {
        // A drug counts as special either by its dosage form or by a release keyword in its name,
        // so a NORMAL-form entry with such a name is still included. All matches are folded into
        // one risk.
        val specialDrugs = drugs.filter { it.isSpecialReleaseForm() }
        if (specialDrugs.isEmpty()) return emptyList()

        val names = specialDrugs.map { it.name }.distinct()
        return listOf(
            SafetyRisk(
                rule = SafetyRule.SPECIAL_DOSAGE_FORM,
                severity = RiskSeverity.MEDIUM,
                title = "缓释/肠溶剂型服药规范提醒",
                detail = "${names.joinToString("、")} 为缓释或肠溶制剂，掰开、嚼碎或碾碎会破坏释放结构，" +
                    "引发剂量突释或胃部刺激。",
                suggestion = "请整片用 40℃ 左右温水送服，避免使用浓茶、咖啡或葡萄柚汁送服。",
                involvedDrugs = names
            )
        )
    }

    // ==================== 智能分药盒分组 ====================

    private fun buildPillboxSlots(drugs: List<SafetyDrugItem>): List<PillboxPeriodGroup> {
        // The per-period filtering matches R4, so hasSplit is true for exactly the periods where
        // R4 raised a risk. Periods with no drugs still produce an empty group.
        return MedPeriod.values().map { period ->
            val inPeriod = drugs.filter { it.periods.contains(period) }
            val before = inPeriod.filter { it.mealTiming == MealTiming.BEFORE_MEAL }
            val after = inPeriod.filter { it.mealTiming == MealTiming.AFTER_MEAL }
            val hasSplit = before.isNotEmpty() && after.isNotEmpty()

            // sortedBy is stable, so drugs with the same meal timing keep their input order.
            val entries = inPeriod.sortedBy { it.mealTiming.sortOrder }.map { drug ->
                val hints = mutableListOf<String>()
                // Numbered batch labels appear only in a split slot. ANY and BEDTIME drugs in that
                // slot get their plain timing label, with no batch number.
                if (hasSplit) {
                    when (drug.mealTiming) {
                        MealTiming.BEFORE_MEAL -> hints += "第1批 · 空腹/餐前先服"
                        MealTiming.AFTER_MEAL -> hints += "第2批 · 餐后送服"
                        else -> hints += drug.mealTiming.label
                    }
                } else {
                    hints += drug.mealTiming.label
                }
                // The whole-tablet hint uses the same test as R5, so every drug that R5 names gets
                // this hint in each period it appears in.
                if (drug.isSpecialReleaseForm()) hints += "整片温水吞服勿掰碎"
                // The timing hint and the optional whole-tablet hint are joined with the same
                // separator already used inside the batch labels.
                PillboxDrugEntry(drug, hints.joinToString(" · "))
            }

            // hasMealSplitWarning lets the UI mark the slot without scanning the risk list.
            PillboxPeriodGroup(period, entries, hasSplit)
        }
    }
}

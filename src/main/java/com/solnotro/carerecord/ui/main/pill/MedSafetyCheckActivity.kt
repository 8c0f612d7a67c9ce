/*
 * The medication safety check screen: plain glue over MedSafetyStore, MedicationSafetyEngine and
 * MockMedSafetySyncRepository. It lists the stored safety drugs (manual add, import from the
 * medicine list and the drug pedia, remove), runs the engine on the list, saves the report and
 * draws its rating, summary, risks and pillbox slots with a per-day confirm box per period, keeps
 * today's care feedback, and syncs a non-empty drug list through the mock repository in
 * lifecycleScope, showing the receipt badge. Every list is redrawn from the store after a change.
 */
package com.solnotro.carerecord.ui.main.pill

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.solnotro.carerecord.R
import com.solnotro.carerecord.data.MockMedSafetySyncRepository
import com.solnotro.carerecord.domain.MedicationSafetyEngine
import com.solnotro.carerecord.domain.MedicationSafetyEngine.DosageForm
import com.solnotro.carerecord.domain.MedicationSafetyEngine.DrugCategory
import com.solnotro.carerecord.domain.MedicationSafetyEngine.MealTiming
import com.solnotro.carerecord.domain.MedicationSafetyEngine.MedPeriod
import com.solnotro.carerecord.domain.MedicationSafetyEngine.RiskSeverity
import com.solnotro.carerecord.domain.MedicationSafetyEngine.SafetyRating
import com.solnotro.carerecord.domain.MedicationSafetyEngine.SafetyReport
import com.solnotro.carerecord.util.MedSafetyStore
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 用药安全核对页：维护待核对药品、运行规则引擎、分药盒确认、照护反馈与同步。
 */
class MedSafetyCheckActivity : AppCompatActivity() {

    /**
     * All view fields are assigned only in bindViews, which onCreate calls before any setup or
     * render step reads them.
     */
    private lateinit var tvSyncBadge: TextView
    private lateinit var btnToggleManual: Button
    private lateinit var manualCard: LinearLayout
    private lateinit var etDrugName: EditText
    private lateinit var chipsCategory: LinearLayout
    private lateinit var chipsPeriods: LinearLayout
    private lateinit var chipsMeal: LinearLayout
    private lateinit var chipsForm: LinearLayout
    private lateinit var tvDrugListTitle: TextView
    private lateinit var tvDrugEmpty: TextView
    private lateinit var llDrugs: LinearLayout
    private lateinit var cardReport: LinearLayout
    private lateinit var tvRatingBadge: TextView
    private lateinit var tvReportSummary: TextView
    private lateinit var llRisks: LinearLayout
    private lateinit var llPillbox: LinearLayout
    private lateinit var tvConfirmCount: TextView
    private lateinit var chipsFeedbackPeriod: LinearLayout
    private lateinit var chipsFeedbackComfort: LinearLayout
    private lateinit var etFeedbackNote: EditText
    private lateinit var llFeedbackHistory: LinearLayout

    /** 手动录入的当前选择 */
    private var selectedCategory = DrugCategory.OTHER
    /**
     * The set starts with MORNING selected. Because it is a set, a tap either adds or removes a
     * period, and all periods can be deselected; onManualAdd then refuses to add the drug.
     */
    private val selectedPeriods = mutableSetOf(MedPeriod.MORNING)
    private var selectedMeal = MealTiming.ANY
    private var selectedForm = DosageForm.NORMAL

    /** 反馈的当前选择 */
    private var feedbackPeriod = MedPeriod.MORNING
    /**
     * The default is the first comfort option, so the highlighted feedback chip matches the list
     * order.
     */
    private var feedbackComfort = COMFORT_LEVELS.first()

    /**
     * Only the hour and minute are shown, because renderFeedbacks lists only today's records.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_med_safety_check)

        bindViews()
        findViewById<ImageView>(R.id.safety_back).setOnClickListener { finish() }
        setupManualAdd()
        setupImports()
        findViewById<Button>(R.id.btn_run_safety_check).setOnClickListener { runCheck() }
        setupFeedback()

        // On opening, only the drug list, the feedback and the badge are drawn from the store; the
        // report card is filled and shown only by renderReport, which runCheck calls.
        renderDrugs()
        renderFeedbacks()
        renderSyncBadge()
    }

    private fun bindViews() {
        tvSyncBadge = findViewById(R.id.safety_sync_badge)
        btnToggleManual = findViewById(R.id.btn_toggle_manual_add)
        manualCard = findViewById(R.id.safety_manual_card)
        etDrugName = findViewById(R.id.et_safety_drug_name)
        chipsCategory = findViewById(R.id.chips_manual_category)
        chipsPeriods = findViewById(R.id.chips_manual_periods)
        chipsMeal = findViewById(R.id.chips_manual_meal)
        chipsForm = findViewById(R.id.chips_manual_form)
        tvDrugListTitle = findViewById(R.id.tv_safety_drug_list_title)
        tvDrugEmpty = findViewById(R.id.tv_safety_drug_empty)
        llDrugs = findViewById(R.id.container_safety_drugs)
        cardReport = findViewById(R.id.card_safety_report)
        tvRatingBadge = findViewById(R.id.tv_report_rating_badge)
        tvReportSummary = findViewById(R.id.tv_report_summary)
        llRisks = findViewById(R.id.container_report_risks)
        llPillbox = findViewById(R.id.container_pillbox_slots)
        tvConfirmCount = findViewById(R.id.tv_pillbox_confirm_count)
        chipsFeedbackPeriod = findViewById(R.id.chips_feedback_period)
        chipsFeedbackComfort = findViewById(R.id.chips_feedback_comfort)
        etFeedbackNote = findViewById(R.id.et_feedback_note)
        llFeedbackHistory = findViewById(R.id.container_feedback_history)
    }

    // ── 手动录入 ──

    private fun setupManualAdd() {
        btnToggleManual.setOnClickListener {
            // Any visibility other than VISIBLE, INVISIBLE as well as GONE, counts as hidden, so
            // the tap shows the card.
            val show = manualCard.visibility != View.VISIBLE
            manualCard.visibility = if (show) View.VISIBLE else View.GONE
            btnToggleManual.setText(if (show) R.string.med_safety_manual_collapse else R.string.med_safety_manual_toggle)
        }
        // isSelected reads the field each time restyle runs, so the highlight always follows the
        // current selectedCategory, not the value at build time.
        buildChips(chipsCategory, DrugCategory.values().toList(), { it.label }, { it == selectedCategory }) {
            selectedCategory = it
        }
        // 时段可多选：点击切换选中
        buildChips(chipsPeriods, MedPeriod.values().toList(), { it.label }, { it in selectedPeriods }) {
            // remove returns false when the period was not in the set, and the period is then
            // added, so each tap flips that chip.
            if (!selectedPeriods.remove(it)) selectedPeriods.add(it)
        }
        buildChips(chipsMeal, MealTiming.values().toList(), { it.label }, { it == selectedMeal }) {
            selectedMeal = it
        }
        buildChips(chipsForm, DosageForm.values().toList(), { it.label }, { it == selectedForm }) {
            selectedForm = it
        }
        findViewById<Button>(R.id.btn_manual_add_confirm).setOnClickListener { onManualAdd() }
    }

    private fun onManualAdd() {
        // A name that is blank after trimming is refused before anything is written to the store.
        val name = etDrugName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.pill_toast_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedPeriods.isEmpty()) {
            Toast.makeText(this, R.string.pill_toast_period_required, Toast.LENGTH_SHORT).show()
            return
        }
        // The random id is what the remove button later passes to removeSafetyDrug to delete
        // exactly this entry.
        MedSafetyStore.addSafetyDrug(
            MedicationSafetyEngine.SafetyDrugItem(
                id = UUID.randomUUID().toString(),
                name = name,
                category = selectedCategory,
                // 按枚举顺序保存时段
                periods = MedPeriod.values().filter { it in selectedPeriods },
                mealTiming = selectedMeal,
                dosageForm = selectedForm
            )
        )
        // Only the name is cleared; the chip choices are kept for the next drug.
        etDrugName.setText("")
        // The list and the badge are redrawn from the store after every change, so the badge shows
        // the receipt state the store now holds.
        renderDrugs()
        renderSyncBadge()
    }

    // ── 导入 ──

    private fun setupImports() {
        findViewById<Button>(R.id.btn_import_medicine_store).setOnClickListener {
            // The import returns a count; a count of 0 gets its own Toast, and any other count is
            // formatted into the message.
            val count = MedSafetyStore.importFromMedicineStore()
            if (count == 0) {
                Toast.makeText(this, R.string.med_safety_import_med_none, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.med_safety_import_med_toast, count), Toast.LENGTH_SHORT).show()
            }
            renderDrugs()
            renderSyncBadge()
        }
        findViewById<Button>(R.id.btn_import_drug_pedia).setOnClickListener {
            // Unlike the medicine import, this always shows the count message, even when the count
            // is 0.
            val count = MedSafetyStore.importFromDrugPedia()
            Toast.makeText(this, getString(R.string.med_safety_import_pedia_toast, count), Toast.LENGTH_SHORT).show()
            renderDrugs()
            renderSyncBadge()
        }
    }

    /** 渲染待核对药品列表（从 MedSafetyStore 读取） */
    private fun renderDrugs() {
        val drugs = MedSafetyStore.getSafetyDrugs()
        // The rows are rebuilt from scratch on every call, so the layout never holds rows for
        // drugs that were removed.
        llDrugs.removeAllViews()
        tvDrugListTitle.text = getString(R.string.med_safety_drug_list_title, drugs.size)
        tvDrugEmpty.visibility = if (drugs.isEmpty()) View.VISIBLE else View.GONE

        for (drug in drugs) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, dp(8))
            }
            val tvInfo = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                // Each row has two lines: the name, then category · periods joined by "/" · meal
                // timing · dosage form. For example: "name\ncategory · morning/evening · meal ·
                // form".
                text = "${drug.name}\n${drug.category.label} · ${drug.periods.joinToString("/") { it.label }}" +
                    " · ${drug.mealTiming.label} · ${drug.dosageForm.label}"
            }
            val tvRemove = TextView(this).apply {
                textSize = 13f
                setPadding(dp(12), dp(4), dp(12), dp(4))
                setTextColor(ContextCompat.getColor(context, R.color.safety_conflict_text))
                text = "移除"
                // The listener captures this row's drug, removes it by id, then redraws, which
                // drops this row together with the others.
                setOnClickListener {
                    MedSafetyStore.removeSafetyDrug(drug.id)
                    renderDrugs()
                    renderSyncBadge()
                }
            }
            row.addView(tvInfo)
            row.addView(tvRemove)
            llDrugs.addView(row)
        }
    }

    // ── 运行核对 ──

    private fun runCheck() {
        // The list is read from the store at tap time, so imports and removals made since opening
        // are included.
        val drugs = MedSafetyStore.getSafetyDrugs()
        if (drugs.isEmpty()) {
            Toast.makeText(this, R.string.med_safety_drug_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The report is saved before it is drawn; the same object is used for both.
        val report = MedicationSafetyEngine.evaluate(drugs)
        MedSafetyStore.saveLatestReport(report)
        renderReport(report)
    }

    private fun renderReport(report: SafetyReport) {
        cardReport.visibility = View.VISIBLE
        // Because when is used as an expression, it must cover every SafetyRating; each rating
        // picks a matching background and text color as one pair.
        val (bgRes, textColor) = when (report.rating) {
            SafetyRating.SAFE -> R.drawable.bg_safety_safe to R.color.safety_safe_text
            SafetyRating.CAUTION -> R.drawable.bg_safety_caution to R.color.safety_caution_text
            SafetyRating.CONFLICT -> R.drawable.bg_safety_conflict to R.color.safety_conflict_text
        }
        tvRatingBadge.setBackgroundResource(bgRes)
        tvRatingBadge.setTextColor(ContextCompat.getColor(this, textColor))
        tvRatingBadge.text = report.rating.label
        tvReportSummary.text = report.summaryText

        llRisks.removeAllViews()
        for (risk in report.risks) {
            // Only HIGH gets the conflict styling; every other severity is drawn in the caution
            // style.
            val high = risk.severity == RiskSeverity.HIGH
            val tvRisk = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(8) }
                setPadding(dp(12), dp(10), dp(12), dp(10))
                textSize = 13f
                setBackgroundResource(if (high) R.drawable.bg_safety_conflict else R.drawable.bg_safety_caution)
                setTextColor(
                    ContextCompat.getColor(context, if (high) R.color.safety_conflict_text else R.color.safety_caution_text)
                )
                // Each risk shows three lines: the severity label in brackets with the title, the
                // detail, then the suggestion.
                text = "【${risk.severity.label}】${risk.title}\n${risk.detail}\n建议：${risk.suggestion}"
            }
            llRisks.addView(tvRisk)
        }

        // The risk list and the pillbox list are both cleared before each report is drawn, so
        // running the check again replaces the old content.
        llPillbox.removeAllViews()
        for (slot in report.pillboxSlots) {
            val tvPeriod = TextView(this).apply {
                textSize = 15f
                setPadding(0, dp(10), 0, dp(2))
                setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                // A slot whose meal split warning is set gets a note after its period label saying
                // the doses must be taken in batches.
                text = if (slot.hasMealSplitWarning) "${slot.period.label}（需分批送服）" else slot.period.label
            }
            llPillbox.addView(tvPeriod)
            for (entry in slot.entries) {
                val tvEntry = TextView(this).apply {
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                    text = "· ${entry.drug.name}（${entry.batchHint}）"
                }
                llPillbox.addView(tvEntry)
            }
            // 每个时段一个「今日已核对」勾选，按天保存
            val cbConfirm = CheckBox(this).apply {
                setText(R.string.med_safety_pillbox_confirm)
                // The box is ticked from the store before the listener is attached, so drawing the
                // box does not write back to the store.
                isChecked = MedSafetyStore.isPeriodConfirmed(slot.period)
                // Each tick is written to the store for that period, then the count and the badge
                // are reread from the store.
                setOnCheckedChangeListener { _, checked ->
                    MedSafetyStore.setPeriodConfirmed(slot.period, checked)
                    renderConfirmCount()
                    renderSyncBadge()
                }
            }
            llPillbox.addView(cbConfirm)
        }
        // The count comes from the store, not from the boxes, so confirmations already saved today
        // are included.
        renderConfirmCount()
    }

    private fun renderConfirmCount() {
        tvConfirmCount.text = getString(R.string.med_safety_pillbox_confirm_fmt, MedSafetyStore.getConfirmedPeriodCount())
    }

    // ── 照护反馈与同步 ──

    private fun setupFeedback() {
        // Both feedback chip rows are single-select: a pick replaces the field, and restyle then
        // clears the previous highlight.
        buildChips(chipsFeedbackPeriod, MedPeriod.values().toList(), { it.label }, { it == feedbackPeriod }) {
            feedbackPeriod = it
        }
        buildChips(chipsFeedbackComfort, COMFORT_LEVELS, { it }, { it == feedbackComfort }) {
            feedbackComfort = it
        }
        findViewById<Button>(R.id.btn_feedback_sync).setOnClickListener { onFeedbackSync() }
    }

    /** 保存一条反馈，然后以当前药品清单的评估结果模拟同步；清单为空时只保存反馈 */
    private fun onFeedbackSync() {
        // The feedback is saved and shown before any sync, so it is kept even when the drug list
        // is empty and no sync runs.
        MedSafetyStore.addFeedback(feedbackPeriod.label, feedbackComfort, etFeedbackNote.text.toString())
        etFeedbackNote.setText("")
        renderFeedbacks()
        renderSyncBadge()

        val drugs = MedSafetyStore.getSafetyDrugs()
        // With no drugs there is nothing to evaluate, so the badge keeps the stored state drawn
        // just above.
        if (drugs.isEmpty()) return
        // This report is evaluated fresh for the sync only; it is not saved with saveLatestReport
        // and the report card is not redrawn.
        val report = MedicationSafetyEngine.evaluate(drugs)
        // The coroutine belongs to the activity's lifecycle, so if the screen is destroyed before
        // the sync returns, the badge update is skipped.
        lifecycleScope.launch {
            val result = MockMedSafetySyncRepository.syncSafetyChecklist(
                report,
                MedSafetyStore.getConfirmedPeriodCount(),
                MedSafetyStore.getTodayFeedbacks().size
            )
            // The result's badge text replaces the text that renderSyncBadge just set, until the
            // next change redraws the badge from the store.
            tvSyncBadge.text = result.badgeText
        }
    }

    private fun renderFeedbacks() {
        llFeedbackHistory.removeAllViews()
        for (record in MedSafetyStore.getTodayFeedbacks()) {
            val tv = TextView(this).apply {
                textSize = 13f
                setPadding(0, dp(4), 0, dp(4))
                setTextColor(ContextCompat.getColor(context, R.color.text_gray))
                val note = if (record.note.isBlank()) "" else " · ${record.note}"
                text = "${timeFormat.format(Date(record.createdAt))} ${record.periodLabel} · ${record.comfortLevel}$note"
            }
            llFeedbackHistory.addView(tv)
        }
    }

    private fun renderSyncBadge() {
        val receipt = MedSafetyStore.getSyncReceipt()
        // Only SYNCED shows the receipt id; every other sync state shows the local-only text.
        tvSyncBadge.text = if (receipt.syncState == MedSafetyStore.SyncState.SYNCED) {
            getString(R.string.med_safety_sync_done_fmt, receipt.syncReceiptId)
        } else {
            getString(R.string.med_safety_sync_local)
        }
    }

    // ── 小工具 ──

    /**
     * 在 [row] 中为每个选项生成一个文字 chip；点击后回调 [onPick] 并按 [isSelected] 重刷样式。
     */
    private fun <T> buildChips(
        row: LinearLayout,
        options: List<T>,
        label: (T) -> String,
        isSelected: (T) -> Boolean,
        onPick: (T) -> Unit
    ) {
        row.removeAllViews()
        // restyle pairs child i with options[i]. This holds because the row is cleared first and
        // then gets exactly one TextView per option, in list order.
        val restyle = {
            for (i in 0 until row.childCount) {
                // The cast holds because this function adds only TextViews to the row.
                val tv = row.getChildAt(i) as TextView
                val selected = isSelected(options[i])
                tv.setBackgroundResource(
                    if (selected) R.drawable.bg_class_category_chip_selected else R.drawable.bg_class_category_chip
                )
                tv.setTextColor(ContextCompat.getColor(this, if (selected) R.color.white else R.color.text_gray))
            }
        }
        for (option in options) {
            val tv = TextView(this).apply {
                text = label(option)
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(6), dp(12), dp(6))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(6) }
                setOnClickListener {
                    // onPick updates the caller's state first, so restyle's isSelected calls see
                    // the new choice.
                    onPick(option)
                    restyle()
                }
            }
            row.addView(tv)
        }
        // The first restyle highlights the starting selection before any tap.
        restyle()
    }

    /**
     * The result is truncated. For example, with a density of 2.75, dp(6) gives 16.5, which
     * becomes 16.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    companion object {
        /** 照护反馈的舒服程度选项 */
        private val COMFORT_LEVELS = listOf("舒服", "一般", "不适")
    }
}

/*
 * Builds the care-record tab: a header stats line, a seven-day strip, a daily tip card, six
 * buttons that open recording screens, and a mood/appetite/activity chip form whose saved entries
 * appear in a history list. onViewCreated binds every section once. The three selected* fields are
 * written by chip click callbacks and read by onSaveObservation, which adds an entry to
 * ObservationStore and redraws the history. refreshData, also run from onResume, recomputes the
 * header stats and rebuilds the history. It only touches views after they exist.
 */
package com.solnotro.carerecord.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.home.CareFlowActivity
import com.solnotro.carerecord.ui.main.home.CognitiveAssessmentActivity
import com.solnotro.carerecord.ui.main.home.DietWellnessActivity
import com.solnotro.carerecord.ui.main.home.MedicalSummaryActivity
import com.solnotro.carerecord.ui.main.home.VitalsRecordActivity
import com.solnotro.carerecord.ui.main.home.WeeklyReportActivity
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.ObservationStore
import com.solnotro.carerecord.util.TipStore
import com.solnotro.carerecord.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 记录 Tab：记录日志。
 *
 * 结构：
 *   1. 页面头部统计
 *   2. 七天条（用 records_week_chips 容器渲染）
 *   3. 点滴卡片（每日提示，可换一组）
 *   4. 今日行动（6 大记录入口按钮 → 跳对应模块）
 *   5. 养老护理记录表（mood/appetite/activity 三段 chip + 文本框，存入 ObservationStore）
 *   6. 观察历史行（历史卡片流，挂在 ll_observation_history 容器）
 *
 * 数据来源：
 *   - VitalsStore        —— 今日是否已录入体征
 *   - ObservationStore   —— 养老护理观察的读取与新增
 *   - TipStore           —— 点滴卡片内容 + 条数
 */
class RecordsFragment : Fragment() {

    /** 当前选中的心情 / 食欲 / 活动 索引（默认 0：各组首项） */
    private var selectedMoodIdx: Int = 0
    private var selectedAppetiteIdx: Int = 0
    private var selectedActivityIdx: Int = 0

    /**
     * The order here must match the mood chip id list in onViewCreated, because onSaveObservation
     * turns the stored chip index back into a label through this list. Being lazy, getString runs
     * only on the first save, when the fragment is attached.
     */
    private val moodLabels: List<String> by lazy {
        listOf(
            getString(R.string.journal_chip_mood_calm),
            getString(R.string.journal_chip_mood_happy),
            getString(R.string.journal_chip_mood_tired),
            getString(R.string.journal_chip_mood_anxious),
            getString(R.string.journal_chip_mood_low)
        )
    }
    /**
     * Same index contract as moodLabels, paired with the appetite chip ids in the same order.
     */
    private val appetiteLabels: List<String> by lazy {
        listOf(
            getString(R.string.journal_chip_appetite_normal),
            getString(R.string.journal_chip_appetite_low),
            getString(R.string.journal_chip_appetite_good),
            getString(R.string.journal_chip_appetite_refuse)
        )
    }
    /**
     * Same index contract as moodLabels, paired with the activity chip ids in the same order.
     */
    private val activityLabels: List<String> by lazy {
        listOf(
            getString(R.string.journal_chip_activity_self),
            getString(R.string.journal_chip_activity_assist),
            getString(R.string.journal_chip_activity_sedentary),
            getString(R.string.journal_chip_activity_bed)
        )
    }

    /**
     * These are assigned in onViewCreated. refreshData can run through onResume at other times, so
     * it checks llObservationHistory with isInitialized before rendering.
     */
    private lateinit var llObservationHistory: LinearLayout
    private lateinit var tvHistorySubtitle: TextView
    private lateinit var etObservationInput: EditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_records, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ── 当 RecordsFragment 被嵌入到 ScheduleFragment 内时，
        //    隐藏自己的头部区域（避免双 header 叠加） ──
        if (parentFragment is com.solnotro.carerecord.ui.main.ScheduleFragment) {
            view.findViewById<View>(R.id.records_header_card).visibility = View.GONE
        }

        // 头部统计一行
        bindHeaderStats(view)

        // 七天条：用 LinearLayout 程序化生成
        bindWeekStrip(view)

        // 点滴卡片
        bindTipCard(view)

        // 三段 chip：默认选中首项，点击时同步更新选中索引
        selectedMoodIdx     = bindChipGroup(view, 0, listOf(
            R.id.records_chip_mood_calm,
            R.id.records_chip_mood_happy,
            R.id.records_chip_mood_tired,
            R.id.records_chip_mood_anxious,
            R.id.records_chip_mood_low
        )) { selectedMoodIdx = it }
        // bindChipGroup returns before any tap, so its return value only seeds each field with the
        // default 0. Later selections reach the field through the trailing lambda.
        selectedAppetiteIdx = bindChipGroup(view, 0, listOf(
            R.id.records_chip_appetite_normal,
            R.id.records_chip_appetite_low,
            R.id.records_chip_appetite_good,
            R.id.records_chip_appetite_refuse
        )) { selectedAppetiteIdx = it }
        selectedActivityIdx = bindChipGroup(view, 0, listOf(
            R.id.records_chip_activity_self,
            R.id.records_chip_activity_assist,
            R.id.records_chip_activity_sedentary,
            R.id.records_chip_activity_bed
        )) { selectedActivityIdx = it }

        // 6 大行动按钮 → 点击即 startActivity 跳转
        view.findViewById<View>(R.id.records_action_vitals).setOnClickListener {
            // The Intent is built at click time, so requireContext only runs while the view is
            // alive and clickable.
            startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
        }
        view.findViewById<View>(R.id.records_action_diet).setOnClickListener {
            startActivity(Intent(requireContext(), DietWellnessActivity::class.java))
        }
        view.findViewById<View>(R.id.records_action_standard).setOnClickListener {
            startActivity(Intent(requireContext(), CareFlowActivity::class.java))
        }
        view.findViewById<View>(R.id.records_action_cognitive).setOnClickListener {
            startActivity(Intent(requireContext(), CognitiveAssessmentActivity::class.java))
        }
        view.findViewById<View>(R.id.records_action_summary).setOnClickListener {
            startActivity(Intent(requireContext(), MedicalSummaryActivity::class.java))
        }
        view.findViewById<View>(R.id.records_action_weekly).setOnClickListener {
            startActivity(Intent(requireContext(), WeeklyReportActivity::class.java))
        }

        // 观察保存按钮 → ObservationStore.add
        etObservationInput = view.findViewById(R.id.records_observation_input)
        // The listener reads etObservationInput, which is assigned just above, before any click
        // can happen.
        view.findViewById<View>(R.id.records_observation_save).setOnClickListener {
            onSaveObservation()
        }

        // 历史行容器 + 副标题
        llObservationHistory = view.findViewById(R.id.ll_observation_history)
        tvHistorySubtitle    = view.findViewById(R.id.records_section_history_subtitle)
        // This is the first render. onResume runs after this and calls refreshData, which rebuilds
        // the same rows again.
        renderObservationHistory()
    }

    /** 设置顶部 header 统计一行 */
    private fun bindHeaderStats(view: View) {
        val tvStats = view.findViewById<TextView>(R.id.records_header_stats)
        // vitalsCount is a 0/1 flag, not a count. With vitals logged today, 3 observations and 5
        // tips, the format receives 1, 3, 5.
        val vitalsCount = if (VitalsStore.isAnyVitalRecordedToday()) 1 else 0
        val obsCount    = ObservationStore.getAll().size
        val tipCount    = TipStore.count()
        tvStats.text = getString(R.string.journal_header_stats_fmt, vitalsCount, obsCount, tipCount)
    }

    /**
     * 周条：
     *   - 用 LinearLayout 容器 records_week_chips 横排
     *   - 程序化逐个 addView 生成 TextView，首项高亮
     *   - 点击 chip 弹 Toast 显示该日的 key
     */
    private fun bindWeekStrip(view: View) {
        val chipsContainer = view.findViewById<LinearLayout>(R.id.records_week_chips)
        val ctx = requireContext()
        val density = ctx.resources.displayMetrics.density
        // Clearing first lets a repeated bind replace the chips instead of appending seven more.
        chipsContainer.removeAllViews()
        // Each key is passed to millisOf, which expects the yyyyMMdd pattern, and is shown as-is
        // in the Toast.
        DateUtil.nextDaysKeys(7).forEachIndexed { idx, key ->
            val isSelected = (idx == 0) // 仅首项视觉高亮
            val tv = TextView(ctx).apply {
                text = DateUtil.weekLabelCN(millisOf(key))
                textSize = 14f
                gravity = Gravity.CENTER
                // Each dp value is scaled by density. At density 2.0, the 10 padding becomes 20px,
                // the minimum size 112×76px and the margin 16px. toInt truncates, so at 1.5 the
                // value 10×1.5 gives 15.
                setPadding((10 * density).toInt(), 0, (10 * density).toInt(), 0)
                minWidth  = (56 * density).toInt()
                minHeight = (38 * density).toInt()
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginEnd = (8 * density).toInt()
                }
                setBackgroundResource(if (isSelected) R.drawable.bg_tab_chip_selected_paper
                                     else R.drawable.bg_tab_chip_unselected_paper)
                setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        if (isSelected) R.color.white else R.color.text_dark
                    )
                )
                // A tap only shows the key. The highlight never moves off the first day.
                setOnClickListener {
                    Toast.makeText(ctx, key, Toast.LENGTH_SHORT).show()
                }
            }
            chipsContainer.addView(tv)
        }
    }

    /** 把 yyyyMMdd 字符串转 Long 毫秒（局部适配 DateUtil.weekLabelCN 入参）；解析异常时取当前时间 */
    private fun millisOf(key: String): Long = try {
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        // A string that does not fit the pattern makes parse throw, and the catch below returns
        // the current time. A null parse result yields 0L instead.
        fmt.parse(key)?.time ?: 0L
    } catch (e: Exception) {
        System.currentTimeMillis()
    }

    /**
     * 点滴卡片：
     *   - 通过 TipStore.today() 取当日选中的那条
     *   - 点「换一组」按钮触发 TipStore.nextOne() 并 re-render 本卡片
     */
    private fun bindTipCard(view: View) {
        val tipIcon  = view.findViewById<TextView>(R.id.records_tip_icon)
        val tipTitle = view.findViewById<TextView>(R.id.records_tip_title)
        val tipDesc  = view.findViewById<TextView>(R.id.records_tip_desc)
        val changeBtn = view.findViewById<View>(R.id.records_tip_change)

        renderTipCard(tipIcon, tipTitle, tipDesc, changeBtn)
        // nextOne changes TipStore's state, and the re-render picks it up through today().
        changeBtn.setOnClickListener {
            TipStore.nextOne()
            renderTipCard(tipIcon, tipTitle, tipDesc, changeBtn)
        }
    }

    private fun renderTipCard(icon: TextView, title: TextView, desc: TextView, btn: View) {
        val tip = TipStore.today()
        // With no tip available, the card shows the empty-state title and hides the change button,
        // so nextOne cannot be triggered.
        if (tip == null) {
            icon.text  = ""
            title.setText(R.string.journal_tip_empty)
            desc.text  = ""
            btn.visibility = View.GONE
            return
        }
        // The button is made visible again because an earlier empty render may have hidden it.
        btn.visibility = View.VISIBLE
        icon.text  = tip.icon
        title.text = tip.title
        desc.text  = tip.desc
    }

    /**
     * 通用 chip 组：
     *   - 初始 selected = defaultSelected（用对应 selected 背景 + 白字）
     *   - 任一 chip 被点击：previous 重置为 unselected，目标 chip 改 selected，更新 selected 索引并回调 onSelected
     */
    private fun bindChipGroup(
        root: View,
        defaultSelected: Int,
        chipIds: List<Int>,
        onSelected: (Int) -> Unit
    ): Int {
        val ctx = requireContext()
        val selectedBg    = R.drawable.bg_records_chip_selected
        val unselectedBg  = R.drawable.bg_records_chip_unselected
        val selectedFg    = ContextCompat.getColor(ctx, R.color.white)
        val unselectedFg  = ContextCompat.getColor(ctx, R.color.text_dark)

        // Every id must resolve to a TextView in root. A missing one fails as soon as
        // applyChipState touches it.
        val chips = chipIds.map { id -> root.findViewById<TextView>(id) }
        // This local outlives the call. All the click closures of one group share it, so it keeps
        // tracking the current chip after the function returns.
        var selectedIdx = defaultSelected

        // 初始态：按 selectedIdx 刷一遍所有 chip
        chips.forEachIndexed { i, chip ->
            applyChipState(chip, i == selectedIdx, selectedBg, unselectedBg, selectedFg, unselectedFg)
        }
        // 绑定点击：上一个 chip 重置 → 当前 chip 选中 → 更新索引
        chips.forEachIndexed { i, target ->
            target.setOnClickListener {
                // Tapping the chip that is already selected does nothing and skips the callback.
                if (i == selectedIdx) return@setOnClickListener
                // Only the old and new chips are repainted. This relies on the invariant that
                // exactly one chip, the one at selectedIdx, looks selected.
                val prev = chips[selectedIdx]
                applyChipState(prev, false, selectedBg, unselectedBg, selectedFg, unselectedFg)
                applyChipState(target, true,  selectedBg, unselectedBg, selectedFg, unselectedFg)
                selectedIdx = i
                onSelected(i)
            }
        }

        // Click listeners have not fired yet, so this always returns defaultSelected.
        return selectedIdx
    }

    /** chip 选中 / 未选中一条路径刷视觉属性 */
    private fun applyChipState(
        chip: TextView,
        selected: Boolean,
        selBg: Int, unselBg: Int,
        selFg: Int, unselFg: Int
    ) {
        // The background and the text color switch together, so a chip never shows the selected
        // background with dark text.
        chip.setBackgroundResource(if (selected) selBg else unselBg)
        chip.setTextColor(if (selected) selFg else unselFg)
    }

    /**
     * 保存按钮 → 把当前选中的三段 chip + 文本框组装为 ObservationStore.Observation
     * 存入 ObservationStore → 清空文本框 → re-render 历史行（让新写内容立即看到）
     */
    private fun onSaveObservation() {
        // getOrNull turns an index outside the label list into an empty label, so a mismatched
        // chip list cannot crash the save.
        val mood     = moodLabels.getOrNull(selectedMoodIdx)         ?: ""
        val appetite = appetiteLabels.getOrNull(selectedAppetiteIdx) ?: ""
        val activity = activityLabels.getOrNull(selectedActivityIdx) ?: ""
        // The note is trimmed, and an empty note is still saved. Entries with only chip choices
        // are allowed.
        val note     = etObservationInput.text?.toString()?.trim()   ?: ""
        ObservationStore.add(ObservationStore.Observation(
            mood = mood, appetite = appetite, activity = activity, note = note
        ))
        Toast.makeText(requireContext(), R.string.journal_toast_saved, Toast.LENGTH_SHORT).show()
        // The input is cleared only after add has run, so the text is read before it is wiped.
        etObservationInput.setText("")
        // Redrawing here makes the new entry appear at once, without waiting for onResume.
        renderObservationHistory()
    }

    /**
     * 把当前所有"观察"渲染到历史行容器：
     *   - 通过 LayoutInflater 加载 item_observation 模板，填充时间 / 标签 / 备注
     *   - addView 到 ll_observation_history；同步更新副标题（有记录时带条数）
     */
    private fun renderObservationHistory() {
        val obs = ObservationStore.getAll()
        // Clearing first keeps repeated renders from duplicating rows.
        llObservationHistory.removeAllViews()
        // The plain subtitle is used for an empty store. Otherwise the count variant is used, for
        // example with 4 for four entries.
        tvHistorySubtitle.text = if (obs.isEmpty()) {
            getString(R.string.journal_history_subtitle)
        } else {
            getString(R.string.journal_history_subtitle_with_count, obs.size)
        }
        if (obs.isEmpty()) return

        val inflater = LayoutInflater.from(requireContext())
        obs.forEach { item ->
            val row = inflater.inflate(R.layout.item_observation, llObservationHistory, false) as LinearLayout
            val tvTime = row.findViewById<TextView>(R.id.tv_obs_time)
            val tvTags = row.findViewById<TextView>(R.id.tv_obs_tags)
            val tvNote = row.findViewById<TextView>(R.id.tv_obs_note)
            tvTime.text = ObservationStore.getDateStringOf(item.createdAt)
            // The tags line joins the three labels as "A · B · C". An empty label still keeps its
            // separators.
            tvTags.text = "${item.mood} · ${item.appetite} · ${item.activity}"
            // isNotBlank also hides notes made only of whitespace, so no empty gap is left in the
            // row.
            if (item.note.isNotBlank()) {
                tvNote.visibility = View.VISIBLE
                tvNote.text = item.note
            } else {
                tvNote.visibility = View.GONE
            }
            llObservationHistory.addView(row)
        }
    }

    /**
     * 刷新数据：
     *   - 更新头部统计
     *   - 重渲历史行（若有外部新增/删除的观察）
     *   - Tip 卡片不需要刷，点「换一组」按钮本身触发刷新
     */
    fun refreshData() {
        // view is null before onCreateView and after onDestroyView. A call then does nothing.
        val v = view ?: return
        // This repeats the bindHeaderStats calculation, and the safe call skips the update if the
        // stats view is absent.
        v.findViewById<TextView>(R.id.records_header_stats)?.let { tv ->
            val vitalsCount = if (VitalsStore.isAnyVitalRecordedToday()) 1 else 0
            val obsCount    = ObservationStore.getAll().size
            val tipCount    = TipStore.count()
            tv.text = getString(R.string.journal_header_stats_fmt, vitalsCount, obsCount, tipCount)
        }
        // This skips the history if onViewCreated has not yet assigned the container.
        if (this::llObservationHistory.isInitialized) renderObservationHistory()
    }

    /** onResume 兜底：任何返回 Fragment 都自动 refreshData() */
    override fun onResume() {
        super.onResume()
        // Returning from any of the launched activities lands here, so counts and history reflect
        // entries made elsewhere.
        refreshData()
    }
}

/*
 * The Schedule tab. Two segments share the page under one header: the companion segment arranges
 * who keeps the elder company on each of the next seven days, and the journal segment holds
 * RecordsFragment as a child (RecordsFragment hides its own header when its parent is this class).
 * The companion segment lists the seven days through ScheduleDayAdapter, starts with today picked,
 * takes a RoleType chip, a caregiver name and notes, appends an entry to ScheduleStore and then
 * redraws the day cards, the header line and the picked day's entries from the store.
 */
package com.solnotro.carerecord.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.home.HandoverActivity
import com.solnotro.carerecord.ui.main.schedule.DayItem
import com.solnotro.carerecord.ui.main.schedule.RoleType
import com.solnotro.carerecord.ui.main.schedule.ScheduleDayAdapter
import com.solnotro.carerecord.ui.main.schedule.ShiftChip
import com.solnotro.carerecord.ui.widget.TabPageBackground
import com.solnotro.carerecord.ui.widget.TabPromoCard
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.ScheduleStore
import java.util.Calendar

/**
 * 排班 Tab：陪伴排班与照护日志两段。
 */
class ScheduleFragment : Fragment() {

    private lateinit var headerStats: TextView
    private lateinit var segCompanion: TextView
    private lateinit var segJournal: TextView
    private lateinit var companionScroll: View
    private lateinit var journalContainer: View
    private lateinit var daysRecycler: RecyclerView
    private lateinit var roleChips: LinearLayout
    private lateinit var etName: EditText
    private lateinit var etNotes: EditText
    private lateinit var arrangeTitle: TextView
    private lateinit var arrangeCard: LinearLayout

    private val dayAdapter = ScheduleDayAdapter { item -> onDayPicked(item) }

    /** 当前选中的日期（默认今天）与角色（未选为 null）。 */
    private var selectedDay: DayItem? = null
    private var selectedRole: RoleType? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = TabPageBackground.wrapScrollTab(
        inflater,
        container,
        R.layout.fragment_schedule,
        R.drawable.bg_tab_schedule
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pageRoot = TabPageBackground.tabPageRoot(view)
        pageRoot?.let {
            TabPromoCard.attach(
                it,
                R.drawable.img_tab_promo_schedule,
                R.string.tab_promo_schedule_title,
                R.string.tab_promo_schedule_subtitle
            )
        }
        val content = pageRoot?.getChildAt(1) ?: view
        bindViews(content)
        setupSegments()
        buildRoleChips()
        daysRecycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        daysRecycler.adapter = dayAdapter
        content.findViewById<View>(R.id.schedule_btn_save).setOnClickListener { onSave() }
        content.findViewById<View>(R.id.schedule_btn_handover).setOnClickListener {
            startActivity(Intent(requireContext(), HandoverActivity::class.java))
        }
        refreshAll()
    }

    /** 以 hide/show 切换 Tab 时不会走 onResume，重新可见时刷新。 */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) refreshAll()
    }

    private fun bindViews(root: View) {
        headerStats = root.findViewById(R.id.schedule_header_stats)
        segCompanion = root.findViewById(R.id.schedule_seg_companion)
        segJournal = root.findViewById(R.id.schedule_seg_journal)
        companionScroll = root.findViewById(R.id.schedule_companion_scroll)
        journalContainer = root.findViewById(R.id.schedule_journal_container)
        daysRecycler = root.findViewById(R.id.schedule_days_recycler)
        roleChips = root.findViewById(R.id.schedule_role_chips)
        etName = root.findViewById(R.id.schedule_input_name)
        etNotes = root.findViewById(R.id.schedule_input_notes)
        arrangeTitle = root.findViewById(R.id.schedule_arrange_title)
        arrangeCard = root.findViewById(R.id.schedule_arrange_card)
    }

    private fun setupSegments() {
        segCompanion.setOnClickListener { showSegment(journal = false) }
        segJournal.setOnClickListener { showSegment(journal = true) }
        showSegment(journal = false)
    }

    /**
     * The journal segment's RecordsFragment is added to the child fragment manager the first time
     * that segment is shown and stays there afterwards.
     */
    private fun showSegment(journal: Boolean) {
        companionScroll.visibility = if (journal) View.GONE else View.VISIBLE
        journalContainer.visibility = if (journal) View.VISIBLE else View.GONE
        ShiftChip.style(segCompanion, !journal)
        ShiftChip.style(segJournal, journal)
        if (journal && childFragmentManager.findFragmentById(R.id.schedule_journal_container) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.schedule_journal_container, RecordsFragment())
                .commit()
        }
    }

    /** 按 RoleType 顺序生成角色 chip，点击即选中（单选）。 */
    private fun buildRoleChips() {
        ShiftChip.fillRoles(roleChips) { role -> role.also { selectedRole = it } }
    }

    /** 今天起七天，每天一张卡，状态为当天已排人数（countByDay：日期 key → 已排人数）。 */
    private fun buildDays(countByDay: Map<String, Int>): List<DayItem> {
        val todayKey = DateUtil.todayKey()
        return (0 until 7).map { offset ->
            val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
            val key = DateUtil.keyOf(cal.timeInMillis)
            val count = countByDay[key] ?: 0
            DayItem(
                calendar = cal,
                dateLabel = "${DateUtil.weekLabelCN(cal.timeInMillis)} ${DateUtil.shortDate(cal.timeInMillis)}",
                isToday = key == todayKey,
                statusLabel = if (count > 0) {
                    getString(R.string.companion_scheduled_fmt, count)
                } else {
                    getString(R.string.companion_unscheduled)
                }
            )
        }
    }

    private fun onDayPicked(item: DayItem) {
        selectedDay = item
        renderDayEntries()
    }

    private fun onSave() {
        val day = selectedDay ?: return
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), R.string.companion_toast_input_name, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        val role = selectedRole
        if (role == null) {
            Toast.makeText(requireContext(), R.string.companion_toast_pick_role, Toast.LENGTH_SHORT).show()
            return
        }
        // The role chips are the page's shift chips, so the picked role's label is the shift that
        // the Home card prints next to the name.
        ScheduleStore.add(
            ScheduleStore.ScheduleEntry(
                dateKey = DateUtil.keyOf(day.calendar.timeInMillis),
                caregiverName = name,
                role = role.label,
                shift = getString(role.labelRes),
                notes = etNotes.text.toString().trim()
            )
        )
        Toast.makeText(requireContext(), R.string.companion_toast_saved, Toast.LENGTH_SHORT).show()
        etName.setText("")
        etNotes.setText("")
        refreshAll()
    }

    /** 重建七天卡片、头部统计与所选日期的排班列表。 */
    private fun refreshAll() {
        if (!isAdded || view == null) return
        // The store is read once here; the day cards and both header counts come from this tally.
        val countByDay = ScheduleStore.getAll().groupingBy { it.dateKey }.eachCount()
        val days = buildDays(countByDay)
        dayAdapter.submitList(days)
        // The picked day is looked up again by label so its status follows the store; the first
        // refresh picks today.
        selectedDay = days.firstOrNull { it.dateLabel == selectedDay?.dateLabel } ?: days.first()
        val weekCount = DateUtil.nextDaysKeys(7).sumOf { countByDay[it] ?: 0 }
        headerStats.text = getString(
            R.string.companion_header_stats_fmt,
            countByDay[DateUtil.todayKey()] ?: 0,
            weekCount
        )
        renderDayEntries()
    }

    private fun renderDayEntries() {
        val day = selectedDay ?: return
        arrangeTitle.text = getString(R.string.companion_arrange_title, day.dateLabel)
        arrangeCard.removeAllViews()
        val entries = ScheduleStore.getSchedules(DateUtil.keyOf(day.calendar.timeInMillis))
        if (entries.isEmpty()) {
            arrangeCard.addView(rowText(getString(R.string.companion_empty_hint), R.color.text_gray))
            return
        }
        for (entry in entries) {
            val line = if (entry.notes.isBlank()) {
                "${entry.caregiverName} · ${entry.shift}"
            } else {
                "${entry.caregiverName} · ${entry.shift}：${entry.notes}"
            }
            arrangeCard.addView(rowText(line, R.color.text_dark))
        }
    }

    private fun rowText(text: String, colorRes: Int): TextView {
        val dp = resources.displayMetrics.density
        return TextView(requireContext()).apply {
            this.text = text
            textSize = 14f
            setTextColor(ContextCompat.getColor(requireContext(), colorRes))
            setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
        }
    }
}

/*
 * Builds the "mine" tab: a scrolling page with today's counters, a status line, a login header, a
 * grid of tool shortcuts and up to five favorite lesson cards. onCreateView wraps the layout in
 * the tab background. onViewCreated binds the TextView fields once and wires every click. The
 * refresh methods then read the util stores and write into those fields. All refreshes run again
 * from onResume and onHiddenChanged, so figures changed on other screens appear when the tab comes
 * back. Login and settings open through result launchers whose callbacks only refresh the header.
 */
package com.solnotro.carerecord.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.login.LoginActivity
import com.solnotro.carerecord.ui.main.classroom.LessonDetailActivity
import com.solnotro.carerecord.ui.main.home.AbnormalEventActivity
import com.solnotro.carerecord.ui.main.home.AppointmentActivity
import com.solnotro.carerecord.ui.main.home.CareFlowActivity
import com.solnotro.carerecord.ui.main.home.CarePlanActivity
import com.solnotro.carerecord.ui.main.home.CognitiveAssessmentActivity
import com.solnotro.carerecord.ui.main.home.DietWellnessActivity
import com.solnotro.carerecord.ui.main.home.EmergencyContactActivity
import com.solnotro.carerecord.ui.main.home.FallAssessmentActivity
import com.solnotro.carerecord.ui.main.home.HandoverActivity
import com.solnotro.carerecord.ui.main.home.MedicalSummaryActivity
import com.solnotro.carerecord.ui.main.home.VitalsRecordActivity
import com.solnotro.carerecord.ui.main.home.WeeklyReportActivity
import com.solnotro.carerecord.ui.main.mine.JournalExportActivity
import com.solnotro.carerecord.ui.profile.ProfileSetupActivity
import com.solnotro.carerecord.ui.profile.ProfileViewActivity
import com.solnotro.carerecord.ui.settings.SettingsActivity
import com.solnotro.carerecord.ui.widget.TabPageBackground
import com.solnotro.carerecord.ui.widget.TabPromoCard
import com.solnotro.carerecord.util.ChecklistStore
import com.solnotro.carerecord.util.FallAssessmentStore
import com.solnotro.carerecord.util.JournalStore
import com.solnotro.carerecord.util.LessonStore
import com.solnotro.carerecord.util.MedSafetyStore
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.MoodStampStore
import com.solnotro.carerecord.util.ProfileStore
import com.solnotro.carerecord.util.ScheduleStore
import com.solnotro.carerecord.util.UserPrefs

/**
 * 我的：今日统计、工具入口、收藏课程与登录入口。
 */
class MineFragment : Fragment() {

    /**
     * These fields are set by bindViews and read by every refresh method. They stay null until
     * onViewCreated, which is why each refresh returns early when its field is null.
     */
    private var statStampValue: TextView? = null
    private var statMedicationValue: TextView? = null
    private var statJournalValue: TextView? = null
    private var statCompanionValue: TextView? = null
    private var statusText: TextView? = null
    private var loginStateText: TextView? = null

    /**
     * Result launchers must be registered before the fragment is created, which is why this one is
     * a property initializer. The header is refreshed and a toast shown only when login returns
     * RESULT_OK and extra_login_success is true; a cancel or a missing extra does nothing.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK &&
            result.data?.getBooleanExtra(LoginActivity.EXTRA_LOGIN_SUCCESS, false) == true
        ) {
            refreshLoginState()
            Toast.makeText(
                requireContext(),
                R.string.login_success_toast,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Settings is also opened from the header when logged in, so any RESULT_OK from it re-reads
     * the header text.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            refreshLoginState()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        TabPageBackground.wrapScrollTab(
            inflater,
            container,
            R.layout.fragment_mine,
            R.drawable.bg_tab_mine
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val root = TabPageBackground.tabPageRoot(view)
        // The promo card is attached only when a tab root exists.
        root?.let { tabRoot ->
            TabPromoCard.attach(
                tabRoot,
                R.drawable.img_tab_promo_mine,
                R.string.tab_promo_mine_title,
                R.string.tab_promo_mine_subtitle
            )
        }
        // Child index 1 of the tab root is treated as the content holder for all lookups below.
        // With no tab root, the fragment's own view is searched instead.
        val sv = root?.getChildAt(1) ?: view

        // This call must come before the click wiring, because loginStateText is dereferenced with
        // !! below and would throw while still null.
        bindViews(sv)
        refreshStatusText()

        sv.findViewById<ImageView>(R.id.mine_settings).setOnClickListener {
            settingsLauncher.launch(Intent(requireContext(), SettingsActivity::class.java))
        }
        // The header acts on the current login state each time it is tapped: logged in opens
        // settings, otherwise the login screen.
        loginStateText!!.setOnClickListener {
            if (UserPrefs.isLoggedIn()) {
                settingsLauncher.launch(Intent(requireContext(), SettingsActivity::class.java))
            } else {
                loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            }
        }

        // Each id here is routed to handleToolClick. An id must appear in both this list and that
        // when: an id missing here never fires, and one missing there is clicked with no effect.
        listOf(
            R.id.tool_abnormal, R.id.tool_schedule, R.id.tool_diet,
            R.id.tool_handover, R.id.tool_medical_summary, R.id.tool_cognitive,
            R.id.tool_profile, R.id.tool_vitals, R.id.tool_weekly_report,
            R.id.tool_fall_assessment, R.id.tool_appointment, R.id.tool_care_plan
        ).forEach { id ->
            sv.findViewById<View>(id).setOnClickListener { handleToolClick(id) }
        }
        sv.findViewById<View>(R.id.mine_action_abnormal).setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }
        sv.findViewById<View>(R.id.mine_action_sos).setOnClickListener {
            startActivity(Intent(requireContext(), EmergencyContactActivity::class.java))
        }
        // One listener is shared so the export card and its button open the same screen.
        val openJournalExport = View.OnClickListener {
            startActivity(Intent(requireContext(), JournalExportActivity::class.java))
        }
        sv.findViewById<View>(R.id.mine_export_card).setOnClickListener(openJournalExport)
        sv.findViewById<View>(R.id.mine_export_btn).setOnClickListener(openJournalExport)

        // Nothing happens if the host is not MainActivity.
        sv.findViewById<View>(R.id.mine_fav_go).setOnClickListener {
            (activity as? MainActivity)?.navigateToClass()
        }

        // This first fill runs after binding; onResume then repeats it.
        refreshAllStats()
        refreshLoginState()
        renderFavoriteLessons(sv)
    }

    private fun bindViews(sv: View) {
        statStampValue = sv.findViewById(R.id.mine_stat_tasks_value)
        statMedicationValue = sv.findViewById(R.id.mine_stat_medication_value)
        statJournalValue = sv.findViewById(R.id.mine_stat_observation_value)
        statCompanionValue = sv.findViewById(R.id.mine_stat_water_value)
        statusText = sv.findViewById(R.id.mine_status_text)
        loginStateText = sv.findViewById(R.id.mine_header_login_state)
    }

    // ==== 收藏课程渲染（最多 5 门）====
    private fun renderFavoriteLessons(sv: View) {
        val container = sv.findViewById<LinearLayout>(R.id.mine_fav_list)
        // Clearing first matters because this runs again on every resume and unhide; without it,
        // the cards would pile up.
        container.removeAllViews()
        val favs = LessonStore.favorites()
        val dp = resources.displayMetrics.density
        // An empty favorites list hides the whole strip rather than showing an empty row.
        if (favs.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        // At most the first five favorites become cards; the rest are not shown.
        favs.take(5).forEach { lesson ->
            val card = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                // Sizes are written in dp and converted to pixels. For example, 12 dp at density
                // 2.0 gives 24 px.
                setPadding((12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
                background = GradientDrawable().apply {
                    cornerRadius = 12 * dp
                    // If coverColor fails to parse, the cream background color is used instead, so
                    // one bad value cannot stop the list from rendering.
                    setColor(
                        try { Color.parseColor(lesson.coverColor) }
                        catch (_: Exception) { ContextCompat.getColor(requireContext(), R.color.paper_cream_bg) }
                    )
                }
                // Cards have a fixed 200 dp width with an 8 dp gap after each.
                layoutParams = LinearLayout.LayoutParams((200 * dp).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = (8 * dp).toInt()
                }
                isClickable = true
                isFocusable = true
                setOnClickListener { openLesson(lesson.id) }
            }
            card.addView(TextView(requireContext()).apply {
                text = lesson.title
                textSize = 15f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
            card.addView(TextView(requireContext()).apply {
                text = lesson.summary
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_gray))
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (6 * dp).toInt() }
            })
            container.addView(card)
        }
    }

    /**
     * The lesson id is passed under extra_lesson_id for the detail screen to read.
     */
    private fun openLesson(lessonId: String) {
        val intent = Intent(requireContext(), LessonDetailActivity::class.java)
        intent.putExtra(LessonDetailActivity.EXTRA_LESSON_ID, lessonId)
        startActivity(intent)
    }

    private fun refreshLoginState() {
        // This can run from launcher callbacks or lifecycle hooks before the views are bound, so
        // it bails out while the header is unbound.
        if (loginStateText == null) return
        if (UserPrefs.isLoggedIn()) {
            // When logged in, the header shows the phone in the form UserPrefs.maskPhone returns,
            // never the raw value.
            val masked = UserPrefs.maskPhone(UserPrefs.getUserPhone())
            loginStateText!!.text = "已登录 · $masked"
        } else {
            loginStateText!!.text = "离线手账模式 · 可选登录 ›"
        }
    }

    private fun handleToolClick(viewId: Int) {
        when (viewId) {
            R.id.tool_abnormal -> {
                startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
            }
            // The schedule tool switches tabs inside MainActivity instead of starting an activity.
            R.id.tool_schedule -> (activity as? MainActivity)?.navigateToSchedule()
            R.id.tool_handover -> {
                startActivity(Intent(requireContext(), HandoverActivity::class.java))
            }
            R.id.tool_medical_summary -> {
                startActivity(Intent(requireContext(), MedicalSummaryActivity::class.java))
            }
            R.id.tool_appointment -> {
                startActivity(Intent(requireContext(), AppointmentActivity::class.java))
            }
            // Which screen opens depends on whether the profile is filled: view when filled, setup
            // otherwise.
            R.id.tool_profile -> {
                startActivity(
                    if (ProfileStore.isProfileFilled())
                        Intent(requireContext(), ProfileViewActivity::class.java)
                    else
                        Intent(requireContext(), ProfileSetupActivity::class.java)
                )
            }
            R.id.tool_vitals -> {
                startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
            }
            R.id.tool_fall_assessment -> {
                startActivity(Intent(requireContext(), FallAssessmentActivity::class.java))
            }
            R.id.tool_diet -> {
                startActivity(Intent(requireContext(), DietWellnessActivity::class.java))
            }
            R.id.tool_care_plan -> {
                startActivity(Intent(requireContext(), CarePlanActivity::class.java))
            }
            R.id.tool_cognitive -> {
                startActivity(Intent(requireContext(), CognitiveAssessmentActivity::class.java))
            }
            R.id.tool_weekly_report -> {
                startActivity(Intent(requireContext(), WeeklyReportActivity::class.java))
            }
        }
    }

    private fun refreshStatusText() {
        if (statusText == null) return
        // The status line combines the total checklist ticks, the latest fall risk level and the
        // compact medication safety summary.
        val totalChecks = ChecklistStore.getTotalCheckedCount()
        val latestFall = FallAssessmentStore.getLatestAssessment()
        // With no fall assessment recorded, a "not assessed" string stands in for the level.
        val fallLevel = latestFall?.riskLevel ?: getString(R.string.my_fall_not_assessed)
        val medSummary = MedSafetyStore.getCompactStatusSummary()
        // The three values fill the my_status_text format in this order, then the medication
        // summary is appended after a separator.
        statusText!!.text = getString(R.string.my_status_text, fallLevel, totalChecks, CareFlowActivity.ITEM_COUNT) + " · 安全核对 $medSummary"
    }

    private fun refreshStatsStamp() {
        if (statStampValue == null) return
        // When there is no mood stamp for today, the default stamp string is shown; otherwise it
        // shows the label resource of today's stamp.
        val today = MoodStampStore.today()
        statStampValue!!.text = today?.let { getString(it.labelRes) }
            ?: getString(R.string.my_stat_stamp_value)
    }

    private fun refreshStatsMedication() {
        if (statMedicationValue == null) return
        // With no medicines set up, a placeholder string is shown instead of a count.
        if (!MedicineStore.hasMedicines()) {
            statMedicationValue!!.text = getString(R.string.my_stat_pill_value)
            return
        }
        val checked = MedicineStore.getTodayCheckedCount()
        val total = MedicineStore.getTodayTotalCount()
        // Medicines can exist with nothing due today; then the text is "0" rather than "0/0".
        // Otherwise it reads like "2/5" for two of five checked.
        statMedicationValue!!.text = if (total == 0) "0" else "$checked/$total"
    }

    private fun refreshStatsJournal() {
        if (statJournalValue == null) return
        statJournalValue!!.text = JournalStore.todayCount().toString()
    }

    private fun refreshStatsCompanion() {
        if (statCompanionValue == null) return
        // The value shown is the number of today's schedule entries.
        statCompanionValue!!.text = ScheduleStore.getTodaySchedules().size.toString()
    }

    /**
     * The four counters are independent, so their order here does not matter.
     */
    private fun refreshAllStats() {
        refreshStatsStamp()
        refreshStatsMedication()
        refreshStatsJournal()
        refreshStatsCompanion()
    }

    /**
     * Returning from any started activity lands here, so every figure and the favorites are
     * re-read from the stores.
     */
    override fun onResume() {
        super.onResume()
        refreshStatusText()
        refreshAllStats()
        refreshLoginState()
        view?.let { renderFavoriteLessons(it) }
    }

    /**
     * When the tab is switched by hide and show, onResume does not run. This repeats the same
     * refresh whenever the fragment becomes visible with a view.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) {
            refreshStatusText()
            refreshAllStats()
            refreshLoginState()
            view?.let { renderFavoriteLessons(it) }
        }
    }
}

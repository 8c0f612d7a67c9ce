/*
 * Drives the home tab by binding each card's views once and then repainting them from the static
 * stores and the HomeViewModel whenever refreshHomeData runs. Setup in onViewCreated follows a
 * fixed order: bind views, build mood capsules and body-tag chips, wire listeners, observers and
 * fragment results, then do a first refresh, because every later step reads the lateinit views.
 * Taps write straight to a store for mood, body tags, notes, medicine check-ins, water or quotes,
 * and then rebind either the whole page or only the card they affect. Resuming, becoming visible
 * again and results from the companion and journal bottom sheets all lead to the same refresh, so
 * the stores are the shared state every card reads.
 */
package com.solnotro.carerecord.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.solnotro.carerecord.R
import com.solnotro.carerecord.domain.MedicationSafetyEngine
import com.solnotro.carerecord.ui.main.home.AbnormalEventActivity
import com.solnotro.carerecord.ui.main.home.HomeViewModel
import com.solnotro.carerecord.ui.main.mine.JournalExportActivity
import com.solnotro.carerecord.ui.main.pill.MedSafetyCheckActivity
import com.solnotro.carerecord.ui.main.today.CompanionEntryBottomSheet
import com.solnotro.carerecord.ui.main.today.JournalEntryBottomSheet
import com.solnotro.carerecord.ui.profile.ProfileSetupActivity
import com.solnotro.carerecord.ui.profile.ProfileViewActivity
import com.solnotro.carerecord.ui.widget.RingProgressView
import com.solnotro.carerecord.ui.widget.TabPageBackground
import com.solnotro.carerecord.ui.widget.TabPromoCard
import com.solnotro.carerecord.util.AbnormalEventStore
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.EncStore
import com.solnotro.carerecord.util.FestivalStore
import com.solnotro.carerecord.util.JournalStore
import com.solnotro.carerecord.util.MedSafetyStore
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.MoodStampStore
import com.solnotro.carerecord.util.ProfileStore
import com.solnotro.carerecord.util.ScheduleStore
import com.solnotro.carerecord.util.WaterIntakeStore

/**
 * 首页 Tab：今日摘要与各功能入口。
 */
class HomeFragment : Fragment() {

    /**
     * Scoped to this fragment; refreshAll is called on every page refresh, and its LiveData feeds
     * the header text and both progress rings.
     */
    private val viewModel: HomeViewModel by viewModels()

    private lateinit var heroClock: TextView
    private lateinit var headerSubtitle: TextView
    private lateinit var headerSummary: TextView
    private lateinit var ringProgress: RingProgressView

    private lateinit var btnWriteJournal: View
    private lateinit var btnAbnormal: TextView

    private lateinit var companionCard: View
    private lateinit var companionText: TextView
    private lateinit var festivalHint: TextView

    private lateinit var stickerCard: View
    private lateinit var stickerSummary: TextView
    private lateinit var stickerQuote: TextView
    private lateinit var moodStatusBadge: TextView
    private lateinit var btnToggleMoodNote: TextView
    private lateinit var moodNotePreview: TextView
    private lateinit var moodNoteEditor: View
    private lateinit var moodNoteInput: EditText
    private lateinit var moodNoteSaveBtn: View
    private lateinit var moodRow1: LinearLayout
    private lateinit var moodRow2: LinearLayout
    private lateinit var bodyTagRow1: LinearLayout
    private lateinit var bodyTagRow2: LinearLayout
    /**
     * Keyed by enum value in declaration order so bindMoodNoteCard can restyle each capsule
     * against today's stamp; buildMoodCapsulesAndTags clears and refills it.
     */
    private val moodCapsuleViews = linkedMapOf<MoodStampStore.Stamp, View>()
    /**
     * Serves the same role for body-tag chips; a chip counts as selected when its tag is in
     * today's body-tag set.
     */
    private val bodyTagViews = linkedMapOf<MoodStampStore.BodyTag, TextView>()

    private lateinit var homeMedRing: RingProgressView
    private lateinit var homeMedProgressText: TextView
    private lateinit var pillMorning: TextView
    private lateinit var pillNoon: TextView
    private lateinit var pillEvening: TextView
    private lateinit var pillNight: TextView
    private lateinit var safetyStatusBox: TextView

    private lateinit var waterText: TextView
    private lateinit var waterProgress: ProgressBar
    private lateinit var waterAddBtn: View
    private lateinit var waterResetBtn: View

    private lateinit var quoteCard: View
    private lateinit var quoteText: TextView
    private lateinit var quoteCounter: TextView
    /**
     * Whether the note editor is open. It starts collapsed, flips on the toggle button and is
     * forced back to false after a successful save; while it is true, refreshes leave the input's
     * text alone.
     */
    private var moodNoteExpanded: Boolean = false

    /**
     * The layout is inflated through TabPageBackground with the home background; all card views
     * are looked up later in onViewCreated.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = TabPageBackground.wrapScrollTab(
            inflater,
            container,
            R.layout.fragment_home,
            R.drawable.bg_tab_home
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pageRoot = TabPageBackground.tabPageRoot(view)
        pageRoot?.let {
            TabPromoCard.attach(
                    it,
                    R.drawable.img_tab_promo_home,
                    R.string.tab_promo_home_title,
                    R.string.tab_promo_home_subtitle
            )
        }
        // Views are looked up under the page root's second child when a page root exists, and
        // otherwise under the whole returned view, so the ids used below must live in that
        // subtree.
        val cardTree = pageRoot?.getChildAt(1) ?: view

        // Order matters: the capsule rows, listeners and observers all touch lateinit views
        // assigned in bindViews, and refreshHomeData runs last so the first paint sees every view
        // bound and every map filled.
        bindViews(cardTree)
        buildMoodCapsulesAndTags()
        setupListeners(cardTree)
        observeViewModel()
        bindFragmentResults()
        refreshHomeData()
    }

    /**
     * Re-reads the stores when the user comes back from an activity launched here, such as the
     * profile, abnormal-event or safety-check screens.
     */
    override fun onResume() {
        super.onResume()
        refreshHomeData()
    }

    /**
     * Tabs switched with hide and show don't get onResume, so becoming visible again triggers the
     * same refresh.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshHomeData()
    }

    private fun bindViews(root: View) {
        heroClock = root.findViewById(R.id.hero_clock)
        headerSubtitle = root.findViewById(R.id.header_subtitle)
        headerSummary = root.findViewById(R.id.header_summary)
        ringProgress = root.findViewById(R.id.ring_progress)
        // Both rings switch to the card palette right after lookup, before any progress is set on
        // them.
        ringProgress.useCardPalette()

        btnWriteJournal = root.findViewById(R.id.home_btn_write_journal)
        btnAbnormal = root.findViewById(R.id.home_btn_abnormal)

        companionCard = root.findViewById(R.id.companion_card)
        companionText = root.findViewById(R.id.companion_text)
        festivalHint = root.findViewById(R.id.home_festival_hint)

        stickerCard = root.findViewById(R.id.sticker_preview_card)
        stickerSummary = root.findViewById(R.id.home_sticker_summary)
        stickerQuote = root.findViewById(R.id.home_sticker_quote)
        moodStatusBadge = root.findViewById(R.id.mood_status_badge)
        btnToggleMoodNote = root.findViewById(R.id.btn_toggle_mood_note)
        moodRow1 = root.findViewById(R.id.home_mood_row_1)
        moodRow2 = root.findViewById(R.id.home_mood_row_2)
        bodyTagRow1 = root.findViewById(R.id.home_body_tag_row_1)
        bodyTagRow2 = root.findViewById(R.id.home_body_tag_row_2)
        moodNotePreview = root.findViewById(R.id.home_mood_note_preview)
        moodNoteEditor = root.findViewById(R.id.home_mood_note_editor)
        moodNoteInput = root.findViewById(R.id.home_mood_note_input)
        moodNoteSaveBtn = root.findViewById(R.id.home_mood_note_save)

        homeMedRing = root.findViewById(R.id.home_med_ring)
        homeMedRing.useCardPalette()
        homeMedProgressText = root.findViewById(R.id.home_med_progress_text)
        pillMorning = root.findViewById(R.id.home_pill_morning)
        pillNoon = root.findViewById(R.id.home_pill_noon)
        pillEvening = root.findViewById(R.id.home_pill_evening)
        pillNight = root.findViewById(R.id.home_pill_night)
        safetyStatusBox = root.findViewById(R.id.home_safety_status_box)

        waterText = root.findViewById(R.id.home_water_text)
        waterProgress = root.findViewById(R.id.home_water_progress)
        waterAddBtn = root.findViewById(R.id.home_water_add_btn)
        waterResetBtn = root.findViewById(R.id.home_water_reset)

        quoteCard = root.findViewById(R.id.quote_card)
        quoteText = root.findViewById(R.id.quote_text)
        quoteCounter = root.findViewById(R.id.quote_counter)
    }

    /**
     * Creates one tappable capsule per mood stamp and one chip per body tag, in enum order, three
     * per row: indices 0–2 go to the first row and every later one to the second. Rows and maps
     * are cleared first, so a second call rebuilds rather than duplicates.
     */
    private fun buildMoodCapsulesAndTags() {
        val ctx = requireContext()
        // dp converts design sizes to pixels; at a density of 3.0 the 6 dp padding becomes 18 px.
        val dp = ctx.resources.displayMetrics.density

        moodRow1.removeAllViews()
        moodRow2.removeAllViews()
        moodCapsuleViews.clear()

        MoodStampStore.Stamp.values().forEachIndexed { index, stamp ->
            val capsule = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding((6 * dp).toInt(), (9 * dp).toInt(), (6 * dp).toInt(), (9 * dp).toInt())
                // Zero width with weight 1 splits each row evenly among its capsules.
                layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                ).apply {
                    // Only the third item of each row (index 2, 5, …) skips the end margin, so
                    // gaps fall between items but not after the last one in a row.
                    if (index % 3 != 2) marginEnd = (6 * dp).toInt()
                }
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // Tapping the stamp that is already today's clears it, and any other stamp
                    // replaces it; either way the full refresh repaints every capsule.
                    val current = MoodStampStore.today()
                    if (current == stamp) {
                        MoodStampStore.clearToday()
                        Toast.makeText(ctx, R.string.today_stamp_cleared, Toast.LENGTH_SHORT).show()
                    } else {
                        MoodStampStore.setToday(stamp)
                        Toast.makeText(ctx, R.string.today_stamp_saved, Toast.LENGTH_SHORT).show()
                    }
                    refreshHomeData()
                }
            }
            val icon = ImageView(ctx).apply {
                // The framework icon and text1 ids let bindMoodNoteCard find these two children
                // again when restyling.
                id = android.R.id.icon
                layoutParams = LinearLayout.LayoutParams((17 * dp).toInt(), (17 * dp).toInt()).apply {
                    marginEnd = (4 * dp).toInt()
                }
                setImageResource(stamp.iconRes)
            }
            val text = TextView(ctx).apply {
                id = android.R.id.text1
                setText(stamp.labelRes)
                textSize = 12.5f
                maxLines = 1
            }
            capsule.addView(icon)
            capsule.addView(text)
            moodCapsuleViews[stamp] = capsule
            if (index < 3) moodRow1.addView(capsule) else moodRow2.addView(capsule)
        }

        bodyTagRow1.removeAllViews()
        bodyTagRow2.removeAllViews()
        bodyTagViews.clear()
        MoodStampStore.BodyTag.values().forEachIndexed { index, tag ->
            val chip = TextView(ctx).apply {
                setText(tag.labelRes)
                gravity = Gravity.CENTER
                textSize = 11.5f
                maxLines = 1
                setPadding((6 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt(), (6 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                ).apply {
                    if (index % 3 != 2) marginEnd = (6 * dp).toInt()
                }
                isClickable = true
                isFocusable = true
                // Each tap adds the tag to today's set or removes it; the refresh then repaints
                // all chips.
                setOnClickListener {
                    MoodStampStore.toggleTodayBodyTag(tag)
                    refreshHomeData()
                }
            }
            bodyTagViews[tag] = chip
            if (index < 3) bodyTagRow1.addView(chip) else bodyTagRow2.addView(chip)
        }
    }

    private fun setupListeners(content: View) {
        // Opens the profile viewer when ProfileStore reports a filled profile, otherwise the setup
        // screen.
        headerSubtitle.setOnClickListener {
            val target = if (ProfileStore.isProfileFilled()) {
                ProfileViewActivity::class.java
            } else {
                ProfileSetupActivity::class.java
            }
            startActivity(Intent(requireContext(), target))
        }

        btnWriteJournal.setOnClickListener {
            JournalEntryBottomSheet.show(parentFragmentManager)
        }

        btnAbnormal.setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }

        btnToggleMoodNote.setOnClickListener {
            moodNoteExpanded = !moodNoteExpanded
            syncMoodNoteEditorState()
        }

        moodNoteSaveBtn.setOnClickListener {
            // Input is trimmed, so whitespace-only text counts as empty and nothing is stored.
            val text = moodNoteInput.text?.toString().orEmpty().trim()
            if (text.isEmpty()) {
                Toast.makeText(requireContext(), R.string.mood_note_empty_toast, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A saved note is written twice: as today's mood note and as a new journal entry
            // tagged with today's stamp key, or an empty key when no stamp is picked. The editor
            // is collapsed before the refresh so bindMoodNoteCard may copy the stored note back
            // into the input.
            MoodStampStore.setTodayNote(text)
            val moodKey = MoodStampStore.today()?.key.orEmpty()
            JournalStore.add(text, moodKey)
            moodNoteExpanded = false
            syncMoodNoteEditorState()
            Toast.makeText(requireContext(), R.string.mood_note_saved_toast, Toast.LENGTH_SHORT).show()
            refreshHomeData()
        }

        // These period keys must equal the ones bindMedSafetyCard passes to bindPeriodPill, since
        // both sides look up check-ins in MedicineStore by that string.
        pillMorning.setOnClickListener { onQuickTogglePeriod("早晨", R.string.pill_period_morning) }
        pillNoon.setOnClickListener { onQuickTogglePeriod("午间", R.string.pill_period_noon) }
        pillEvening.setOnClickListener { onQuickTogglePeriod("晚间", R.string.pill_period_evening) }
        pillNight.setOnClickListener { onQuickTogglePeriod("睡前", R.string.pill_period_night) }
        content.findViewById<View>(R.id.btn_home_go_medication).setOnClickListener {
            (activity as? MainActivity)?.navigateToMedication()
        }
        content.findViewById<View>(R.id.btn_home_go_safety).setOnClickListener {
            startActivity(Intent(requireContext(), MedSafetyCheckActivity::class.java))
        }
        safetyStatusBox.setOnClickListener {
            startActivity(Intent(requireContext(), MedSafetyCheckActivity::class.java))
        }

        // The card body and its more link share one listener that opens the companion bottom
        // sheet; its result comes back through bindFragmentResults.
        val openCompanion = View.OnClickListener {
            CompanionEntryBottomSheet.show(parentFragmentManager)
        }
        companionCard.setOnClickListener(openCompanion)
        companionCard.findViewById<View>(R.id.companion_more).setOnClickListener(openCompanion)

        stickerCard.setOnClickListener {
            startActivity(Intent(requireContext(), JournalExportActivity::class.java))
        }

        waterAddBtn.setOnClickListener {
            // Each tap adds a fixed 200 ml, and only the water card is rebound, not the whole
            // page.
            WaterIntakeStore.addWater(200)
            Toast.makeText(requireContext(), R.string.today_water_added_toast, Toast.LENGTH_SHORT).show()
            bindWaterCard()
        }

        waterResetBtn.setOnClickListener {
            WaterIntakeStore.resetToday()
            Toast.makeText(requireContext(), R.string.today_water_reset_toast, Toast.LENGTH_SHORT).show()
            bindWaterCard()
        }

        // Advancing the quote also rebinds the sticker preview, because that card falls back to
        // today's quote when there is no journal entry or mood note.
        val nextQuote = View.OnClickListener {
            EncStore.nextOne()
            bindQuoteCard()
            bindStickerPreviewCard()
        }
        quoteCard.setOnClickListener(nextQuote)
        quoteCard.findViewById<View>(R.id.quote_change).setOnClickListener(nextQuote)
    }

    /**
     * Asks MedicineStore to toggle the check-in for one period and reports the new state. A null
     * result gets the empty-period toast and a jump to the medication tab with no refresh; true or
     * false picks the checked or unchecked toast and then repaints.
     */
    private fun onQuickTogglePeriod(periodKey: String, periodLabelRes: Int) {
        val label = getString(periodLabelRes)
        val nextChecked = MedicineStore.togglePeriodCheckin(periodKey)
        if (nextChecked == null) {
            Toast.makeText(requireContext(), getString(R.string.today_med_period_empty_toast, label), Toast.LENGTH_SHORT).show()
            (activity as? MainActivity)?.navigateToMedication()
            return
        }
        val tip = if (nextChecked) {
            getString(R.string.today_med_period_checked_toast, label)
        } else {
            getString(R.string.today_med_period_unchecked_toast, label)
        }
        Toast.makeText(requireContext(), tip, Toast.LENGTH_SHORT).show()
        refreshHomeData()
    }

    /**
     * Observers are bound to viewLifecycleOwner so they stop when the view is destroyed; the one
     * adherence value drives both the header ring and the medication card ring.
     */
    private fun observeViewModel() {
        viewModel.headerSubtitle.observe(viewLifecycleOwner) { headerSubtitle.text = it }
        viewModel.summaryLabel.observe(viewLifecycleOwner) { summary ->
            headerSummary.text = getString(R.string.today_header_summary_fmt, summary)
        }
        viewModel.medAdherenceProgress.observe(viewLifecycleOwner) { progress ->
            ringProgress.setProgress(progress)
            homeMedRing.setProgress(progress)
        }
    }

    /**
     * Results arrive on parentFragmentManager because the bottom sheets are shown through it, so
     * the string keys must match the ones the senders use. Both listeners are tied to the view
     * lifecycle and lead to a full refresh.
     */
    private fun bindFragmentResults() {
        parentFragmentManager.setFragmentResultListener(
                "companion_entry_result",
                viewLifecycleOwner
        ) { _, _ ->
            bindCompanionCard()
            refreshHomeData()
        }
        parentFragmentManager.setFragmentResultListener(
                "journal_entry_saved",
                viewLifecycleOwner
        ) { _, _ ->
            refreshHomeData()
        }
    }

    /**
     * Single repaint path for the page: asks the ViewModel to reload, updates the greeting clock
     * and the abnormal-event button, then rebinds every card from the stores.
     */
    private fun refreshHomeData() {
        // Listeners and lifecycle callbacks can fire while the fragment is detached or its view is
        // gone; returning early keeps getString and requireContext from running without a host.
        if (!isAdded || view == null) return
        viewModel.refreshAll()
        heroClock.text = getString(R.string.today_hero_clock_fmt, DateUtil.greetingShort(), DateUtil.nowTime())
        // The count is appended only when positive: with 3 events the button shows the base label
        // followed by (3), and with 0 it shows the base label alone.
        val pendingAbnormal = AbnormalEventStore.getCount()
        btnAbnormal.text = if (pendingAbnormal > 0) {
            "${getString(R.string.today_action_abnormal)} ($pendingAbnormal)"
        } else {
            getString(R.string.today_action_abnormal)
        }
        bindMoodNoteCard()
        bindMedSafetyCard()
        bindCompanionCard()
        bindStickerPreviewCard()
        bindWaterCard()
        bindQuoteCard()
    }

    /**
     * Paints the mood badge, capsules, body-tag chips and note preview from today's stored stamp,
     * tags and note, then syncs the editor's visibility.
     */
    private fun bindMoodNoteCard() {
        val ctx = requireContext()
        val stamp = MoodStampStore.today()
        val bodyTags = MoodStampStore.todayBodyTags()
        val note = MoodStampStore.todayNote()

        if (stamp != null) {
            moodStatusBadge.setText(stamp.labelRes)
            moodStatusBadge.setBackgroundResource(R.drawable.bg_body_tag_selected)
            moodStatusBadge.setTextColor(ContextCompat.getColor(ctx, R.color.secondary_dark))
        } else {
            moodStatusBadge.setText(R.string.today_mood_status_unrecorded)
            moodStatusBadge.setBackgroundResource(R.drawable.bg_body_tag_unselected)
            moodStatusBadge.setTextColor(ContextCompat.getColor(ctx, R.color.text_gray))
        }

        // The selected capsule gets the selected background, primary icon tint, dark primary text
        // and fake bold, while all others revert, so at most one capsule is highlighted.
        moodCapsuleViews.forEach { (entryStamp, capsule) ->
            val selected = entryStamp == stamp
            capsule.setBackgroundResource(
                    if (selected) R.drawable.bg_mood_capsule_selected else R.drawable.bg_mood_capsule_unselected
            )
            val icon = capsule.findViewById<ImageView>(android.R.id.icon)
            val text = capsule.findViewById<TextView>(android.R.id.text1)
            icon.setColorFilter(
                    ContextCompat.getColor(ctx, if (selected) R.color.primary else R.color.text_gray)
            )
            text.setTextColor(
                    ContextCompat.getColor(ctx, if (selected) R.color.primary_dark else R.color.text_dark)
            )
            text.paint.isFakeBoldText = selected
        }

        bodyTagViews.forEach { (tag, chip) ->
            val selected = tag in bodyTags
            chip.setBackgroundResource(
                    if (selected) R.drawable.bg_body_tag_selected else R.drawable.bg_body_tag_unselected
            )
            chip.setTextColor(
                    ContextCompat.getColor(ctx, if (selected) R.color.secondary_dark else R.color.text_gray)
            )
        }

        // The input is refilled from the stored note only while the editor is collapsed, so a
        // refresh never overwrites text still being typed. A blank note hides the preview but
        // leaves the input untouched.
        if (note.isNotBlank()) {
            moodNotePreview.visibility = View.VISIBLE
            moodNotePreview.text = "随记：$note"
            if (!moodNoteExpanded) {
                moodNoteInput.setText(note)
            }
        } else {
            moodNotePreview.visibility = View.GONE
        }
        syncMoodNoteEditorState()
    }

    /**
     * moodNoteExpanded alone decides the editor's visibility and the toggle label; call this after
     * changing that flag.
     */
    private fun syncMoodNoteEditorState() {
        moodNoteEditor.visibility = if (moodNoteExpanded) View.VISIBLE else View.GONE
        btnToggleMoodNote.setText(
                if (moodNoteExpanded) R.string.mood_note_toggle_collapse else R.string.mood_note_toggle_expand
        )
    }

    /**
     * Shows today's quote, or a placeholder when EncStore returns none; the counter text stays
     * empty when the store holds no quotes.
     */
    private fun bindQuoteCard() {
        val quote = EncStore.today()
        quoteText.text = quote?.text ?: getString(R.string.today_quote_empty)
        val count = EncStore.total()
        quoteCounter.text = if (count > 0) {
            getString(R.string.today_quote_counter_fmt, EncStore.currentIndex(), count)
        } else ""
    }

    /**
     * Fills the medication card: the checked/total line, the four period pills and the
     * safety-status box.
     */
    private fun bindMedSafetyCard() {
        val total = MedicineStore.getTodayTotalCount()
        val checked = MedicineStore.getTodayCheckedCount()
        // With no medicines or a zero total the empty message shows instead of a fraction;
        // otherwise 2 checked of 5 goes into the progress format as 2 and 5.
        homeMedProgressText.text = if (!MedicineStore.hasMedicines() || total == 0) {
            getString(R.string.today_med_progress_empty)
        } else {
            getString(R.string.today_med_progress_fmt, checked, total)
        }

        // Each pill gets only the medicines scheduled in that period, filtered by the matching
        // period flag.
        val items = MedicineStore.getMedicineList()
        bindPeriodPill(
                pillMorning,
                items.filter { it.periodMorning },
                "早晨",
                R.string.pill_period_morning
        )
        bindPeriodPill(
                pillNoon,
                items.filter { it.periodNoon },
                "午间",
                R.string.pill_period_noon
        )
        bindPeriodPill(
                pillEvening,
                items.filter { it.periodEvening },
                "晚间",
                R.string.pill_period_evening
        )
        bindPeriodPill(
                pillNight,
                items.filter { it.periodNight },
                "睡前",
                R.string.pill_period_night
        )

        // No report means the box shows the unverified state in neutral colours; otherwise the
        // rating picks the background and text colour.
        val report = MedSafetyStore.getLatestReport()
        if (report == null) {
            safetyStatusBox.setBackgroundResource(R.drawable.bg_paper_cream)
            safetyStatusBox.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_gray))
            safetyStatusBox.text = getString(R.string.today_med_safety_unverified)
        } else {
            // Used as an expression, this when must cover every rating, so a new rating fails to
            // compile until it gets colours here.
            val (bg, txtColor) = when (report.rating) {
                MedicationSafetyEngine.SafetyRating.SAFE ->
                    R.drawable.bg_safety_safe to R.color.safety_safe_text
                MedicationSafetyEngine.SafetyRating.CAUTION ->
                    R.drawable.bg_safety_caution to R.color.safety_caution_text
                MedicationSafetyEngine.SafetyRating.CONFLICT ->
                    R.drawable.bg_safety_conflict to R.color.safety_conflict_text
            }
            safetyStatusBox.setBackgroundResource(bg)
            safetyStatusBox.setTextColor(ContextCompat.getColor(requireContext(), txtColor))
            val syncReceipt = MedSafetyStore.getSyncReceipt()
            // The receipt id is shown only when the state is SYNCED and the id isn't blank.
            val syncSuffix = if (
                    syncReceipt.syncState == MedSafetyStore.SyncState.SYNCED &&
                            !syncReceipt.syncReceiptId.isBlank()
            ) {
                " · 已同步 ${syncReceipt.syncReceiptId}"
            } else ""
            // Joins the rating label, the confirmed period count out of the four periods, and the
            // optional sync suffix.
            safetyStatusBox.text =
                    "${report.rating.label}（${MedSafetyStore.getConfirmedPeriodCount()}/4时段已确认）$syncSuffix"
        }
    }

    /**
     * A pill has three looks: gray with the plain label when no medicine falls in the period,
     * primary text on paper while any medicine is still unchecked, and the selected chip with
     * white text and a check mark once all are checked. With two morning medicines and one
     * checked, all() is false, so the pill keeps the pending look.
     */
    private fun bindPeriodPill(
            pill: TextView,
            periodItems: List<MedicineStore.MedicineItem>,
            periodKey: String,
            periodLabelRes: Int
    ) {
        val periodLabel = getString(periodLabelRes)
        if (periodItems.isEmpty()) {
            pill.setBackgroundResource(R.drawable.bg_records_chip_unselected)
            pill.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_gray))
            pill.text = periodLabel
            return
        }

        val allChecked = periodItems.all { MedicineStore.isPeriodChecked(it.id, periodKey) }
        if (!allChecked) {
            pill.setBackgroundResource(R.drawable.bg_tab_chip_unselected_paper)
            pill.setTextColor(ContextCompat.getColor(requireContext(), R.color.primary))
            pill.text = periodLabel
        } else {
            pill.setBackgroundResource(R.drawable.bg_records_chip_selected)
            pill.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            pill.text = "$periodLabel ✓"
        }
    }

    /**
     * Lists today's schedules one per line through the item format, or the empty text when there
     * are none; the festival hint is hidden whenever FestivalStore.nearest returns null.
     */
    private fun bindCompanionCard() {
        val today = ScheduleStore.getTodaySchedules()
        companionText.text = if (today.isEmpty()) {
            getString(R.string.today_companion_empty)
        } else {
            today.joinToString("\n") { item ->
                getString(R.string.today_companion_item_fmt, item.caregiverName, item.shift)
            }
        }

        val festival = FestivalStore.nearest(7)
        if (festival == null) {
            festivalHint.visibility = View.GONE
        } else {
            festivalHint.visibility = View.VISIBLE
            festivalHint.text = getString(
                    R.string.today_festival_hint_fmt,
                    festival.festival.name,
                    festival.daysLeft
            )
        }
    }

    /**
     * Builds the preview card that opens the journal export. The summary combines the mood label
     * or its unpicked placeholder, the medicine fraction such as 2/5 or its unregistered
     * placeholder, and the safety store's compact status.
     */
    private fun bindStickerPreviewCard() {
        val mood = MoodStampStore.today()
        val moodText = if (mood == null) "未选" else getString(mood.labelRes)
        val medText = if (MedicineStore.hasMedicines() && MedicineStore.getTodayTotalCount() > 0) {
            "${MedicineStore.getTodayCheckedCount()}/${MedicineStore.getTodayTotalCount()}"
        } else "未登记"
        val reportText = MedSafetyStore.getCompactStatusSummary()
        val journal = JournalStore.todayLatest()?.text.orEmpty()
        val moodNote = MoodStampStore.todayNote()
        val quote = EncStore.today()?.text.orEmpty()
        stickerSummary.text = getString(
                R.string.today_sticker_card_summary_fmt,
                moodText,
                medText,
                reportText
        )
        // Only one line is shown, by priority: today's latest journal entry, else the mood note,
        // else today's quote, else the empty text.
        stickerQuote.text = when {
            journal.isNotBlank() -> "今日手记：$journal"
            moodNote.isNotBlank() -> "心情随记：$moodNote"
            quote.isNotBlank() -> "今日一句：$quote"
            else -> getString(R.string.today_sticker_card_empty)
        }
    }

    /**
     * The goal is fixed at 1500 ml. The text shows the raw total while the bar is capped at its
     * max, so at 1700 ml the text reads 1700 against 1500 and the bar is simply full.
     */
    private fun bindWaterCard() {
        val total = WaterIntakeStore.getTodayWaterMl()
        waterText.text = getString(R.string.today_water_progress_fmt, total, 1500)
        waterProgress.max = 1500
        waterProgress.progress = total.coerceAtMost(1500)
    }
}

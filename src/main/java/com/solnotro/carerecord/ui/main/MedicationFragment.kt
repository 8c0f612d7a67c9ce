/*
 * Runs the medication tab: an add form saves new medicines to MedicineStore, four period cards
 * summarise each time slot and expand into per-medicine check-in rows, and a header and ring show
 * today's progress. A banner reflects the latest MedSafetyStore report. onViewCreated binds every
 * view and listener first and only then fills the page from the stores. onResume and
 * onHiddenChanged repeat the same three refreshes so the page follows store changes made
 * elsewhere. Chip selection and expand state live only in fields of this fragment.
 */
package com.solnotro.carerecord.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.domain.MedicationSafetyEngine
import com.solnotro.carerecord.ui.main.pill.DrugPediaActivity
import com.solnotro.carerecord.ui.main.pill.MedSafetyCheckActivity
import com.solnotro.carerecord.ui.widget.RingProgressView
import com.solnotro.carerecord.ui.widget.TabPageBackground
import com.solnotro.carerecord.ui.widget.TabPromoCard
import com.solnotro.carerecord.util.MedSafetyStore
import com.solnotro.carerecord.util.MedicineStore

class MedicationFragment : Fragment() {

    /**
     * Add-form chip selections: each chip click flips one flag, onSave reads all four, and
     * resetAddForm clears them together with the chip styling.
     */
    private var morningSelected = false
    private var noonSelected = false
    private var eveningSelected = false
    private var nightSelected = false

    /** 是否展开详情（默认收起） */
    private var morningExpanded = false
    /**
     * These flags are set from the list's visibility in bindPeriodCardToggle and cleared by
     * collapseAllPeriods; the visibility itself decides the next toggle. refreshPeriodCards reads
     * them to rebuild the rows of every open list.
     */
    private var noonExpanded = false
    private var eveningExpanded = false
    private var nightExpanded = false

    /**
     * All set in bindViews. updateHeaderStats and refreshSafetyBanner touch them with no view
     * check, so those methods must run only after bindViews, or the lateinit access throws.
     */
    private lateinit var addCard: View
    private lateinit var toggleBtn: TextView
    private lateinit var etName: EditText
    private lateinit var etDosage: EditText
    private lateinit var etDays: EditText
    private lateinit var etNotes: EditText
    private lateinit var chipMorning: TextView
    private lateinit var chipNoon: TextView
    private lateinit var chipEvening: TextView
    private lateinit var chipNight: TextView
    private lateinit var headerStats: TextView
    private lateinit var ringProgress: RingProgressView
    private lateinit var safetyBanner: View
    private lateinit var safetyBannerText: TextView

    /**
     * The tab layout is inflated inside a scrolling wrapper that also sets the tab's background
     * drawable.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = TabPageBackground.wrapScrollTab(
        inflater, container, R.layout.fragment_medication, R.drawable.bg_tab_medication,
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The page root can be null; the promo card is attached only when a root was found.
        val root = TabPageBackground.tabPageRoot(view)
        if (root != null) {
            TabPromoCard.attach(
                parent = root,
                imageRes = R.drawable.img_tab_promo_medication,
                titleRes = R.string.tab_promo_medication_title,
                subtitleRes = R.string.tab_promo_medication_subtitle,
            )
        }
        // Lookups go under the root's second child when a root exists, otherwise under the
        // returned view. bindViews must run before bindAddCard, because bindAddCard installs
        // listeners on the chip fields that bindViews sets.
        val scrollContent = root?.getChildAt(1) ?: view
        bindViews(scrollContent)
        bindAddCard(scrollContent)
        bindPeriodCards(scrollContent)
        // The first fill happens only after every view is bound.
        refreshPeriodCards()
        updateHeaderStats()
        refreshSafetyBanner()
    }

    override fun onResume() {
        super.onResume()
        // This refreshes after returning from an activity started here, so check-ins and a new
        // safety report show up.
        refreshPeriodCards()
        updateHeaderStats()
        refreshSafetyBanner()
    }

    /**
     * Showing a fragment that was hidden does not call onResume, so the page is refreshed here.
     * The view check skips the refresh when there is no view.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && view != null) {
            refreshPeriodCards()
            updateHeaderStats()
            refreshSafetyBanner()
        }
    }

    private fun bindViews(root: View) {
        addCard = root.findViewById(R.id.medication_add_card)
        toggleBtn = root.findViewById(R.id.medication_btn_toggle)
        etName = root.findViewById(R.id.add_et_name)
        etDosage = root.findViewById(R.id.add_et_dosage)
        etDays = root.findViewById(R.id.add_et_days)
        etNotes = root.findViewById(R.id.add_et_notes)
        chipMorning = root.findViewById(R.id.add_chip_morning)
        chipNoon = root.findViewById(R.id.add_chip_noon)
        chipEvening = root.findViewById(R.id.add_chip_evening)
        chipNight = root.findViewById(R.id.add_chip_night)
        headerStats = root.findViewById(R.id.medication_header_stats)
        ringProgress = root.findViewById(R.id.medication_ring_progress)
        safetyBanner = root.findViewById(R.id.medication_safety_banner)
        safetyBannerText = root.findViewById(R.id.medication_safety_banner_text)

        // The banner and the safety-check button share one listener that opens
        // MedSafetyCheckActivity.
        val openSafety = View.OnClickListener {
            startActivity(Intent(requireContext(), MedSafetyCheckActivity::class.java))
        }
        safetyBanner.setOnClickListener(openSafety)
        root.findViewById<View>(R.id.medication_btn_safety_check).setOnClickListener(openSafety)

        // The add button always opens the form and reveals the toggle with the collapse label. The
        // toggle stays hidden until then and is hidden again by resetAddForm.
        root.findViewById<TextView>(R.id.medication_btn_add).setOnClickListener {
            addCard.visibility = View.VISIBLE
            toggleBtn.visibility = View.VISIBLE
            toggleBtn.text = getString(R.string.pill_toggle_collapse)
        }
        root.findViewById<View>(R.id.medication_btn_pedia).setOnClickListener {
            startActivity(Intent(requireContext(), DrugPediaActivity::class.java))
        }
        toggleBtn.setOnClickListener {
            // The card's visibility is the only state. A visible card becomes GONE and the label
            // switches to expand; otherwise the card is shown and the label reads collapse.
            val expanded = addCard.visibility == View.VISIBLE
            addCard.visibility = if (expanded) View.GONE else View.VISIBLE
            toggleBtn.text = getString(
                if (expanded) R.string.pill_toggle_expand else R.string.pill_toggle_collapse
            )
        }
    }

    private fun bindAddCard(root: View) {
        // Each chip keeps its own flag in step with its look; applyChip only restyles and never
        // reads the flags.
        chipMorning.setOnClickListener {
            morningSelected = !morningSelected
            applyChip(chipMorning, morningSelected)
        }
        chipNoon.setOnClickListener {
            noonSelected = !noonSelected
            applyChip(chipNoon, noonSelected)
        }
        chipEvening.setOnClickListener {
            eveningSelected = !eveningSelected
            applyChip(chipEvening, eveningSelected)
        }
        chipNight.setOnClickListener {
            nightSelected = !nightSelected
            applyChip(chipNight, nightSelected)
        }
        root.findViewById<Button>(R.id.add_btn_save).setOnClickListener { onSave() }
    }

    /**
     * The background and text colour are swapped as a pair, so the selected and unselected looks
     * never mix.
     */
    private fun applyChip(chip: TextView, selected: Boolean) {
        if (selected) {
            chip.setBackgroundResource(R.drawable.bg_records_chip_selected)
            chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        } else {
            chip.setBackgroundResource(R.drawable.bg_records_chip_unselected)
            chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_dark))
        }
    }

    private fun onSave() {
        // Validation runs in order: a non-blank name first, then at least one period. A failure
        // shows a toast and saves nothing.
        val name = etName.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(requireContext(), R.string.pill_toast_name_required, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        // 至少选一个时段
        if (!morningSelected && !noonSelected && !eveningSelected && !nightSelected) {
            Toast.makeText(requireContext(), R.string.pill_toast_period_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Dosage, days and notes may be blank; they are stored as trimmed text, and days is not
        // parsed as a number.
        MedicineStore.addMedicine(
            MedicineStore.MedicineItem(
                name = name,
                dosage = etDosage.text.toString().trim(),
                periodMorning = morningSelected,
                periodNoon = noonSelected,
                periodEvening = eveningSelected,
                periodNight = nightSelected,
                days = etDays.text.toString().trim(),
                notes = etNotes.text.toString().trim(),
            )
        )
        Toast.makeText(requireContext(), R.string.pill_toast_saved, Toast.LENGTH_SHORT).show()
        // A successful save clears and hides the form, then refreshes the card summaries and the
        // header.
        resetAddForm()
        refreshPeriodCards()
        updateHeaderStats()
    }

    private fun resetAddForm() {
        etName.setText("")
        etDosage.setText("")
        etDays.setText("")
        etNotes.setText("")
        // Flags and chip styling are reset together so the next chip click starts from unselected.
        morningSelected = false; noonSelected = false
        eveningSelected = false; nightSelected = false
        applyChip(chipMorning, false); applyChip(chipNoon, false)
        applyChip(chipEvening, false); applyChip(chipNight, false)
        addCard.visibility = View.GONE
        toggleBtn.visibility = View.GONE
    }

    // ── Period cards ──
    private fun bindPeriodCards(root: View) {
        // Each card is paired with its own list container; the two ids must belong to the same
        // period.
        bindPeriodCardToggle(root, R.id.medication_period_morning, R.id.medication_period_morning_list, R.string.pill_period_morning)
        bindPeriodCardToggle(root, R.id.medication_period_noon, R.id.medication_period_noon_list, R.string.pill_period_noon)
        bindPeriodCardToggle(root, R.id.medication_period_evening, R.id.medication_period_evening_list, R.string.pill_period_evening)
        bindPeriodCardToggle(root, R.id.medication_period_night, R.id.medication_period_night_list, R.string.pill_period_night)
    }

    private fun bindPeriodCardToggle(root: View, cardId: Int, listId: Int, labelRes: Int) {
        // The list is looked up at click time, and its current visibility decides whether this
        // click expands or collapses it.
        root.findViewById<View>(cardId).setOnClickListener {
            val list = root.findViewById<LinearLayout>(listId)
            val expanded = list.visibility == View.VISIBLE
            // 切换展开状态
            when (cardId) {
                R.id.medication_period_morning -> morningExpanded = !expanded
                R.id.medication_period_noon -> noonExpanded = !expanded
                R.id.medication_period_evening -> eveningExpanded = !expanded
                R.id.medication_period_night -> nightExpanded = !expanded
            }
            list.visibility = if (expanded) View.GONE else View.VISIBLE
            // Rows are rebuilt on every click, whether it expands or collapses, so an opened list
            // always shows fresh store data.
            refreshPeriodList(listId, cardId)
        }
    }

    /** 刷新某个时段的打卡列表 */
    private fun refreshPeriodList(listId: Int, cardId: Int) {
        // No view or no list container means nothing to draw.
        val root = view ?: return
        val list = root.findViewById<LinearLayout>(listId) ?: return
        list.removeAllViews()

        val medicines = MedicineStore.getMedicineList()
        // The card id maps to the period key string passed to MedicineStore's check-in calls. It
        // must match the keys used in refreshPeriodCards, or counts and check marks will disagree.
        // An unknown id returns with the list left empty.
        val period = when (cardId) {
            R.id.medication_period_morning -> "早晨"
            R.id.medication_period_noon -> "午间"
            R.id.medication_period_evening -> "晚间"
            R.id.medication_period_night -> "睡前"
            else -> return
        }

        // The key is mapped back to the medicine's matching period flag, so only medicines
        // scheduled for this period get rows.
        val periodMeds = medicines.filter { m ->
            when (period) {
                "早晨" -> m.periodMorning
                "午间" -> m.periodNoon
                "晚间" -> m.periodEvening
                "睡前" -> m.periodNight
                else -> false
            }
        }

        periodMeds.forEach { med ->
            val item = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_medicine_checkin, list, false)

            val nameView = item.findViewById<TextView>(R.id.medicine_name)
            val dosageView = item.findViewById<TextView>(R.id.medicine_dosage)
            val checkMark = item.findViewById<ImageView>(R.id.checkbox_check)

            nameView.text = med.name
            dosageView.text = med.dosage.ifBlank { "" }

            // The row starts with the mark shown only if this medicine is already checked for this
            // period.
            val checked = MedicineStore.isPeriodChecked(med.id, period)
            checkMark.visibility = if (checked) View.VISIBLE else View.GONE

            // A tap toggles the check-in in the store; refreshPeriodCards then rebuilds this open
            // list from the store, so the marks always show the stored state, and refreshes the
            // card summaries. When the store reports every check-in for today done, all lists
            // collapse.
            item.setOnClickListener {
                MedicineStore.toggleCheckin(med.id, period)
                refreshPeriodCards()
                updateHeaderStats()
                // 今日全部打卡后收起折叠
                if (MedicineStore.isTodayAllChecked()) {
                    collapseAllPeriods()
                }
            }

            list.addView(item)
        }
    }

    /** 收起所有时段折叠（全部打卡完毕后调用） */
    private fun collapseAllPeriods() {
        // Both the expand flags and the four list visibilities are reset, so the next card click
        // expands again.
        val root = view ?: return
        morningExpanded = false; noonExpanded = false
        eveningExpanded = false; nightExpanded = false
        root.findViewById<LinearLayout>(R.id.medication_period_morning_list).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.medication_period_noon_list).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.medication_period_evening_list).visibility = View.GONE
        root.findViewById<LinearLayout>(R.id.medication_period_night_list).visibility = View.GONE
    }

    private fun refreshPeriodCards() {
        // Each period re-reads the store, filters by its flag and passes the same key string used
        // by refreshPeriodList.
        val root = view ?: return
        // 早晨
        val morningMeds = MedicineStore.getMedicineList().filter { it.periodMorning }
        bindPeriodContent(root, R.id.medication_period_morning_desc, R.id.medication_period_morning_status,
            morningMeds, "早晨")
        // 午间
        val noonMeds = MedicineStore.getMedicineList().filter { it.periodNoon }
        bindPeriodContent(root, R.id.medication_period_noon_desc, R.id.medication_period_noon_status,
            noonMeds, "午间")
        // 晚间
        val eveningMeds = MedicineStore.getMedicineList().filter { it.periodEvening }
        bindPeriodContent(root, R.id.medication_period_evening_desc, R.id.medication_period_evening_status,
            eveningMeds, "晚间")
        // 睡前
        val nightMeds = MedicineStore.getMedicineList().filter { it.periodNight }
        bindPeriodContent(root, R.id.medication_period_night_desc, R.id.medication_period_night_status,
            nightMeds, "睡前")
        if (morningExpanded) refreshPeriodList(R.id.medication_period_morning_list, R.id.medication_period_morning)
        if (noonExpanded) refreshPeriodList(R.id.medication_period_noon_list, R.id.medication_period_noon)
        if (eveningExpanded) refreshPeriodList(R.id.medication_period_evening_list, R.id.medication_period_evening)
        if (nightExpanded) refreshPeriodList(R.id.medication_period_night_list, R.id.medication_period_night)
    }

    private fun bindPeriodContent(
        root: View, descId: Int, statusId: Int,
        meds: List<MedicineStore.MedicineItem>, period: String,
    ) {
        // The description lists medicines joined by "、", adding the dosage only when it is not
        // blank. For example, A with "1片" and B with no dosage give "A 1片、B". The status is "1/2"
        // when one of the two is checked, the completed text when both are, and hidden when the
        // period has no medicines.
        val desc = root.findViewById<TextView>(descId) ?: return
        val status = root.findViewById<TextView>(statusId) ?: return
        if (meds.isEmpty()) {
            desc.text = getString(R.string.pill_period_empty)
            status.text = ""
            status.visibility = View.GONE
        } else {
            desc.text = meds.joinToString("、") { m ->
                if (m.dosage.isBlank()) m.name else "${m.name} ${m.dosage}"
            }
            // all() runs only on a non-empty list here; the empty case was handled above.
            val allChecked = meds.all { MedicineStore.isPeriodChecked(it.id, period) }
            if (allChecked) {
                status.text = getString(R.string.pill_period_completed)
                status.visibility = View.VISIBLE
            } else {
                val checkedCount = meds.count { MedicineStore.isPeriodChecked(it.id, period) }
                status.text = "$checkedCount/${meds.size}"
                status.visibility = View.VISIBLE
            }
        }
    }

    private fun updateHeaderStats() {
        // Worked example: total 6 and checked 4 give remaining 2 and a ratio of about 66.7. The
        // total > 0 check keeps a float 0/0 from producing NaN.
        val total = MedicineStore.getTodayTotalCount()
        val checked = MedicineStore.getTodayCheckedCount()
        val remaining = total - checked
        headerStats.text = getString(R.string.pill_header_stats_fmt, remaining, checked)
        // 更新环形进度
        val ratio = if (total > 0) (checked * 100f / total) else 0f
        ringProgress.setProgress(ratio)
    }

    private fun refreshSafetyBanner() {
        // With no report, the banner shows a neutral cream background, grey text and the empty
        // message.
        val report = MedSafetyStore.getLatestReport()
        if (report == null) {
            safetyBanner.setBackgroundResource(R.drawable.bg_paper_cream)
            safetyBannerText.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_gray))
            safetyBannerText.text = getString(R.string.pill_safety_banner_empty)
            return
        }
        // The when is used as an expression, so it must cover every SafetyRating constant. Adding
        // a rating means adding its background and text colour here.
        val (bgRes, textColor) = when (report.rating) {
            MedicationSafetyEngine.SafetyRating.SAFE ->
                R.drawable.bg_safety_safe to R.color.safety_safe_text
            MedicationSafetyEngine.SafetyRating.CAUTION ->
                R.drawable.bg_safety_caution to R.color.safety_caution_text
            MedicationSafetyEngine.SafetyRating.CONFLICT ->
                R.drawable.bg_safety_conflict to R.color.safety_conflict_text
        }
        safetyBanner.setBackgroundResource(bgRes)
        safetyBannerText.setTextColor(ContextCompat.getColor(requireContext(), textColor))
        // The text is the formatted rating label plus the checked-drug count, followed by how many
        // of the four periods MedSafetyStore has confirmed.
        safetyBannerText.text = getString(
            R.string.med_safety_banner_checked_fmt,
            report.rating.label,
            report.checkedDrugCount,
        ) + " · 分药核对 ${MedSafetyStore.getConfirmedPeriodCount()}/4 时段"
    }
}

/*
 * Lets a caregiver note follow-up visits and shows them in two lists: upcoming visits (today
 * included), soonest first with how many days away, and past visits apart, latest first. The add
 * form stays folded until the add button opens it. A visit needs a date in yyyy-MM-dd form; a
 * missing or malformed date is refused with a toast. Saved visits go to AppointmentStore and both
 * lists are redrawn from the store.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AppointmentStore
import com.solnotro.carerecord.util.DateUtil

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 复诊提醒页：添加复诊并分"待复诊 / 已过期"展示。
 */
class AppointmentActivity : AppCompatActivity() {

    /**
     * The add form; its visibility is the only record of whether the form is open, and the toggle
     * handler reads it.
     */
    private lateinit var addCard: LinearLayout
    private lateinit var toggleBtn: TextView
    private lateinit var etHospital: EditText
    private lateinit var etDepartment: EditText
    private lateinit var etDoctor: EditText
    /**
     * Only this field is validated; the other four are stored as trimmed text and may be blank.
     */
    private lateinit var etDate: EditText
    private lateinit var etNotes: EditText
    private lateinit var tvPendingTitle: TextView
    private lateinit var llPendingContainer: LinearLayout
    private lateinit var tvPastTitle: TextView
    private lateinit var llPastContainer: LinearLayout
    /**
     * Shown only when no stored visit has a parseable date, whatever the two sections show.
     */
    private lateinit var llEmpty: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment)

        // Must run first: setupAddCard and renderList read the lateinit views, and reading one
        // that is still unassigned would throw.
        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        setupAddCard()
        findViewById<Button>(R.id.btn_save_appointment).setOnClickListener { onSave() }
        renderList()
    }

    private fun bindViews() {
        addCard = findViewById(R.id.appointment_add_card)
        toggleBtn = findViewById(R.id.appointment_btn_toggle)
        etHospital = findViewById(R.id.et_hospital)
        etDepartment = findViewById(R.id.et_department)
        etDoctor = findViewById(R.id.et_doctor)
        etDate = findViewById(R.id.et_date)
        etNotes = findViewById(R.id.et_notes)
        tvPendingTitle = findViewById(R.id.tv_pending_title)
        llPendingContainer = findViewById(R.id.ll_pending_container)
        tvPastTitle = findViewById(R.id.tv_past_title)
        llPastContainer = findViewById(R.id.ll_past_container)
        llEmpty = findViewById(R.id.ll_appointment_empty)
    }

    /** "添加复诊"展开表单；折叠按钮在展开 / 收起之间切换。 */
    private fun setupAddCard() {
        // Opening goes one way only: repeated taps keep the form open and set the toggle to its
        // collapse label.
        findViewById<TextView>(R.id.appointment_btn_add).setOnClickListener {
            addCard.visibility = View.VISIBLE
            toggleBtn.visibility = View.VISIBLE
            toggleBtn.text = getString(R.string.appointment_toggle_collapse)
        }
        toggleBtn.setOnClickListener {
            // Any visibility other than VISIBLE, INVISIBLE included, counts as folded, so the next
            // tap shows the form.
            val expanded = addCard.visibility == View.VISIBLE
            addCard.visibility = if (expanded) View.GONE else View.VISIBLE
            toggleBtn.text = getString(
                if (expanded) R.string.appointment_toggle_expand else R.string.appointment_toggle_collapse
            )
        }
    }

    private fun onSave() {
        val dateText = etDate.text.toString().trim()
        // Checks run in order: an empty date gets the required toast, and a non-empty but
        // unparseable one gets the format toast; in both cases nothing is stored and the form
        // keeps its text.
        if (dateText.isEmpty()) {
            Toast.makeText(this, R.string.appointment_toast_date_required, Toast.LENGTH_SHORT).show()
            etDate.requestFocus()
            return
        }
        if (parseDate(dateText) == null) {
            Toast.makeText(this, R.string.appointment_toast_date_format, Toast.LENGTH_SHORT).show()
            etDate.requestFocus()
            return
        }
        // The trimmed text is stored rather than the parsed Date, so renderList parses it again;
        // "2025-3-5" is kept and shown as typed.
        AppointmentStore.add(
            AppointmentStore.Appointment(
                hospital = etHospital.text.toString().trim(),
                department = etDepartment.text.toString().trim(),
                doctor = etDoctor.text.toString().trim(),
                date = dateText,
                notes = etNotes.text.toString().trim()
            )
        )
        Toast.makeText(this, R.string.appointment_toast_saved, Toast.LENGTH_SHORT).show()
        // Fields are cleared only after a successful add; the form stays open or folded as it was.
        etHospital.setText("")
        etDepartment.setText("")
        etDoctor.setText("")
        etDate.setText("")
        etNotes.setText("")
        renderList()
    }

    /**
     * 严格解析 yyyy-MM-dd：年份须四位（26-12-20 不通过），不宽松（2025-02-30 不通过），
     * 且整串都要被解析，否则返回 null。
     */
    private fun parseDate(text: String): Date? {
        // The pattern refuses anything but digits and hyphens before parsing, e.g. "2025/03/05" or
        // text with inner spaces; month and day may have one or two digits.
        if (!text.matches(Regex("\\d{4}-\\d{1,2}-\\d{1,2}"))) return null
        // A new formatter is made on each call; with leniency off, an out-of-range field such as
        // month 13 makes parse return null instead of rolling into the next year.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { isLenient = false }
        val pos = ParsePosition(0)
        val date = format.parse(text, pos)
        // parse with a ParsePosition returns null on failure instead of throwing, and pos.index
        // tells how far it read; both are checked.
        return if (date == null || pos.index != text.length) null else date
    }

    /** 距今天的天数：正数为之后，负数为之前，0 为今天。 */
    private fun daysFromToday(date: Date): Int {
        // Local midnight today, matching the local midnight parseDate yields. Example: today
        // 2025-06-10 and a visit on 2025-06-13 give 3 × 86,400,000 ms, divided by one day, which
        // is 3; a visit on 2025-06-09 gives -1.
        val today = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Rounding absorbs the hour that a daylight-saving change adds or removes.
        return Math.round((date.time - today.timeInMillis) / TimeUnit.DAYS.toMillis(1).toDouble()).toInt()
    }

    /** 从 AppointmentStore 重新渲染待复诊与已过期两个列表。 */
    private fun renderList() {
        // Stored dates were validated on save; one that no longer parses is skipped.
        val visits = AppointmentStore.getAll().mapNotNull { a ->
            parseDate(a.date)?.let { Triple(a, it, daysFromToday(it)) }
        }
        // Today (0 days) counts as pending; sorting by Date puts the soonest first, and visits on
        // the same day keep store order because sortedBy is stable.
        val pending = visits.filter { it.third >= 0 }.sortedBy { it.second }
        // The latest past visit comes first, e.g. one from yesterday sits above one from 30 days
        // ago.
        val past = visits.filter { it.third < 0 }.sortedByDescending { it.second }

        llPendingContainer.removeAllViews()
        llPastContainer.removeAllViews()
        pending.forEach { llPendingContainer.addView(buildItem(it.first, it.second, it.third)) }
        past.forEach { llPastContainer.addView(buildItem(it.first, it.second, it.third)) }

        // Each section's title and container share one visibility, so an empty section leaves no
        // bare heading.
        val pendingVisibility = if (pending.isEmpty()) View.GONE else View.VISIBLE
        tvPendingTitle.visibility = pendingVisibility
        llPendingContainer.visibility = pendingVisibility
        val pastVisibility = if (past.isEmpty()) View.GONE else View.VISIBLE
        tvPastTitle.visibility = pastVisibility
        llPastContainer.visibility = pastVisibility
        // Uses the parsed list, so stored entries whose dates fail to parse do not count as visits
        // here.
        llEmpty.visibility = if (visits.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun buildItem(a: AppointmentStore.Appointment, date: Date, days: Int): View {
        // With attachToRoot false, the pending container only supplies layout params; the caller
        // adds the row to either list.
        val item = LayoutInflater.from(this).inflate(R.layout.item_appointment, llPendingContainer, false)
        item.findViewById<TextView>(R.id.tv_date).text =
            getString(R.string.appointment_weekday_format, a.date, DateUtil.weekLabelCN(date.time))
        // Badge cases: 0 gives the today text, 1 tomorrow, 2 or more the count, and negatives the
        // days-ago text with the sign dropped, e.g. -3 shows 3.
        item.findViewById<TextView>(R.id.tv_badge).text = when {
            days == 0 -> getString(R.string.appointment_days_later_today)
            days == 1 -> getString(R.string.appointment_days_later_tomorrow)
            days > 1 -> getString(R.string.appointment_days_later, days)
            else -> getString(R.string.appointment_days_ago, -days)
        }
        // Hospital and department share the title line; blank parts are left out.
        val tvTitle = item.findViewById<TextView>(R.id.tv_title)
        // Example: a hospital with a blank department gives just the hospital; both blank give an
        // empty string, which hides the line.
        tvTitle.text = listOf(a.hospital, a.department).filter { it.isNotBlank() }.joinToString(" · ")
        tvTitle.visibility = if (tvTitle.text.isEmpty()) View.GONE else View.VISIBLE
        val tvDoctor = item.findViewById<TextView>(R.id.tv_subtitle)
        // The text is built even for a blank doctor, but the next line hides it, so no row shows a
        // label with nothing after the colon.
        tvDoctor.text = getString(R.string.appointment_field_doctor) + "：" + a.doctor
        tvDoctor.visibility = if (a.doctor.isBlank()) View.GONE else View.VISIBLE
        val tvNotes = item.findViewById<TextView>(R.id.tv_notes)
        tvNotes.text = getString(R.string.appointment_field_notes) + "：" + a.notes
        tvNotes.visibility = if (a.notes.isBlank()) View.GONE else View.VISIBLE
        return item
    }
}

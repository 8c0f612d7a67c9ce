/*
 * Lets a caregiver write a shift handover and shows every stored handover below the form. onCreate
 * binds the views first, because the save handler and renderHistory use the lateinit fields, then
 * wires the buttons and draws the list once. Saving validates the key points, appends a record to
 * HandoverStore, clears the inputs and redraws the list from the store, so the list always
 * reflects HandoverStore rather than local state.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.HandoverStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本班交接页：录入交接内容并展示历史记录。
 */
class HandoverActivity : AppCompatActivity() {

    private lateinit var etCaregiverName: EditText
    private lateinit var etKeyPoints: EditText
    private lateinit var etFollowup: EditText
    private lateinit var llHandoverContainer: LinearLayout
    private lateinit var llHandoverEmpty: LinearLayout
    private lateinit var tvHistoryTitle: TextView

    /**
     * Formats each record's createdAt, which Date treats as epoch milliseconds, as year-month-day
     * plus 24-hour time in the device's default locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_handover)

        bindViews()
        setupBack()
        setupSaveButton()
        renderHistory()
    }

    private fun bindViews() {
        etCaregiverName = findViewById(R.id.et_caregiver_name)
        etKeyPoints = findViewById(R.id.et_key_points)
        etFollowup = findViewById(R.id.et_followup)
        llHandoverContainer = findViewById(R.id.ll_handover_container)
        llHandoverEmpty = findViewById(R.id.ll_handover_empty)
        tvHistoryTitle = findViewById(R.id.tv_history_title)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun setupSaveButton() {
        findViewById<Button>(R.id.btn_save_handover).setOnClickListener {
            onSave()
        }
    }

    private fun onSave() {
        val keyPoints = etKeyPoints.text.toString().trim()
        // Key points are the only required field, and the check runs after trimming, so input made
        // only of spaces is rejected and focus returns to that box.
        if (keyPoints.isEmpty()) {
            Toast.makeText(this, R.string.handover_key_points_required, Toast.LENGTH_SHORT).show()
            etKeyPoints.requestFocus()
            return
        }
        // Caregiver name and follow-up are trimmed and may be empty; renderHistory later shortens
        // or drops their rows when they are blank.
        val record = HandoverStore.HandoverRecord(
            caregiverName = etCaregiverName.text.toString().trim(),
            keyPoints = keyPoints,
            followup = etFollowup.text.toString().trim()
        )
        HandoverStore.addRecord(record)
        Toast.makeText(this, R.string.handover_save_success, Toast.LENGTH_SHORT).show()
        // The inputs are cleared only after addRecord, so a rejected save keeps what was typed.
        etCaregiverName.setText("")
        etKeyPoints.setText("")
        etFollowup.setText("")
        renderHistory()
    }

    /** 渲染交接历史列表（从 HandoverStore 读取） */
    private fun renderHistory() {
        val records = HandoverStore.getAllRecords()
        // Old rows are removed first; without this, each save would append the whole history again
        // beneath the previous copy.
        llHandoverContainer.removeAllViews()

        // The title is formatted with the record count even when it is zero, before the empty
        // branch returns.
        tvHistoryTitle.text = getString(R.string.handover_history_title, records.size)

        if (records.isEmpty()) {
            llHandoverContainer.visibility = View.GONE
            llHandoverEmpty.visibility = View.VISIBLE
            return
        }

        llHandoverContainer.visibility = View.VISIBLE
        llHandoverEmpty.visibility = View.GONE

        // Records are drawn in the order getAllRecords returns them.
        for (record in records) {
            val context = this
            val llRecord = LinearLayout(context)
            llRecord.orientation = LinearLayout.VERTICAL
            // setPadding, the margins and the divider height below are raw pixels, while the
            // textSize values are in sp.
            llRecord.setPadding(8, 12, 8, 12)

            // 顶行：交接人 + 时间
            val llTop = LinearLayout(context)
            llTop.orientation = LinearLayout.HORIZONTAL
            llTop.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            val tvCaregiverLabel = TextView(context)
            tvCaregiverLabel.layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            )
            tvCaregiverLabel.textSize = 14f
            tvCaregiverLabel.setTextColor(
                androidx.core.content.ContextCompat.getColor(context, R.color.text_dark)
            )
            // With a name, the literal （可选） is stripped from the label resource, then a full-width
            // colon and the name are appended. With a blank name, the resource text is shown
            // unchanged.
            tvCaregiverLabel.text = if (record.caregiverName.isNotBlank()) {
                getString(R.string.handover_caregiver_label)
                    .replace("（可选）", "").trim() +
                    "：${record.caregiverName}"
            } else {
                getString(R.string.handover_caregiver_label)
            }

            val tvTime = TextView(context)
            tvTime.textSize = 12f
            tvTime.setTextColor(
                androidx.core.content.ContextCompat.getColor(context, R.color.text_gray)
            )
            tvTime.text = dateFormat.format(Date(record.createdAt))

            llTop.addView(tvCaregiverLabel)
            llTop.addView(tvTime)
            llRecord.addView(llTop)

            // 要点行
            val tvKeyPoints = TextView(context)
            val lpKey = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lpKey.topMargin = 6
            tvKeyPoints.layoutParams = lpKey
            tvKeyPoints.textSize = 14f
            tvKeyPoints.setTextColor(
                androidx.core.content.ContextCompat.getColor(context, R.color.text_dark)
            )
            tvKeyPoints.text = "本班要点：${record.keyPoints}"
            llRecord.addView(tvKeyPoints)

            // 下一班待跟进
            if (record.followup.isNotBlank()) {
                val tvFollowup = TextView(context)
                val lpFollowup = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lpFollowup.topMargin = 4
                tvFollowup.layoutParams = lpFollowup
                tvFollowup.textSize = 13f
                tvFollowup.setTextColor(
                    androidx.core.content.ContextCompat.getColor(context, R.color.text_gray)
                )
                tvFollowup.text = "下一班待跟进：${record.followup}"
                llRecord.addView(tvFollowup)
            }

            // 分隔线
            val divider = android.view.View(context)
            val lpDivider = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1
            )
            lpDivider.topMargin = 12
            divider.layoutParams = lpDivider
            divider.setBackgroundColor(
                androidx.core.content.ContextCompat.getColor(context, R.color.hairline_divider)
            )
            llRecord.addView(divider)

            llHandoverContainer.addView(llRecord)
        }
    }
}

/*
 * Records one abnormal event from two single-choice chip groups and two text fields, then appends
 * it to AbnormalEventStore. Each chip group passes its choice into selectedEventType or
 * selectedStatus through a callback, and onSave reads those fields together with the trimmed text.
 * The stats line shows the store's total and pending counts. It is filled when the screen opens
 * and again after a save, just before the screen closes.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AbnormalEventStore

/**
 * 异常事件登记页。
 *
 * - 事件类型与处理状态为两组单选 Chip；"异常描述"为必填，"后续跟进"为选填。
 * - 点"保存登记"写入 [AbnormalEventStore]，成功后刷新统计并关闭页面。
 * - 描述为空时阻止保存并 Toast 提示；未选类型时不保存；未选状态时默认为"关注"。
 */
class AbnormalEventActivity : AppCompatActivity() {

    private lateinit var etDesc: EditText
    private lateinit var etFollowup: EditText
    private lateinit var tvStats: TextView

    /**
     * Null until the user taps a chip in the matching group; once a choice is made it can be
     * changed but never cleared.
     */
    private var selectedEventType: String? = null
    private var selectedStatus: String? = null

    /**
     * Each pair links a chip view id to the text stored as the event type when that chip is
     * chosen; list order gives the index that bindChipGroup uses.
     */
    private val eventChips = listOf(
        R.id.abnormal_chip_fall to "跌倒",
        R.id.abnormal_chip_choking to "呛咳",
        R.id.abnormal_chip_wandering to "走失倾向",
        R.id.abnormal_chip_emotion to "情绪激动",
        R.id.abnormal_chip_drug to "用药异常",
        R.id.abnormal_chip_other to "其他",
    )

    private val statusChips = listOf(
        R.id.abnormal_status_attention to "关注",
        R.id.abnormal_status_follow to "需跟进",
        R.id.abnormal_status_done to "已处理",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abnormal_event)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        etDesc = findViewById(R.id.et_desc)
        etFollowup = findViewById(R.id.et_followup)
        tvStats = findViewById(R.id.tv_stats)

        bindChipGroup(eventChips) { selectedEventType = it }
        bindChipGroup(statusChips) { selectedStatus = it }

        findViewById<Button>(R.id.btn_save).setOnClickListener { onSave() }

        updateStats()
    }

    /** 单选：点中某个 Chip 后仅它高亮，其余恢复未选样式。 */
    private fun bindChipGroup(chips: List<Pair<Int, String>>, onSelected: (String) -> Unit) {
        val unselectedBg = R.drawable.bg_records_chip_unselected
        val selectedBg = R.drawable.bg_records_chip_selected
        val unselectedColor = ContextCompat.getColor(this, R.color.text_dark)
        val selectedColor = ContextCompat.getColor(this, R.color.white)

        // Views are resolved once, in the same order as chips, so an index means the same chip in
        // both lists.
        val views = chips.map { findViewById<TextView>(it.first) }
        // Local to this call and captured by the listeners, so each group keeps its own selection;
        // -1 means nothing is chosen yet.
        var selectedIndex = -1

        views.forEachIndexed { i, view ->
            view.setOnClickListener {
                // A tap on the chip that is already selected is ignored, so a choice can only
                // move, never be undone. E.g. tapping index 2 then 0 restores chip 2's style,
                // highlights chip 0 and reports chips[0].second.
                if (i == selectedIndex) return@setOnClickListener
                if (selectedIndex >= 0) {
                    views[selectedIndex].apply {
                        setBackgroundResource(unselectedBg)
                        setTextColor(unselectedColor)
                    }
                }
                view.apply {
                    setBackgroundResource(selectedBg)
                    setTextColor(selectedColor)
                }
                selectedIndex = i
                onSelected(chips[i].second)
            }
        }
    }

    private fun onSave() {
        val desc = etDesc.text.toString().trim()
        // Trimmed before the check, so input made only of whitespace counts as missing, and focus
        // moves back to the field.
        if (desc.isBlank()) {
            Toast.makeText(this, R.string.abnormal_toast_desc_required, Toast.LENGTH_SHORT).show()
            etDesc.requestFocus()
            return
        }
        // With no event type chosen, the save returns without a record or any message.
        val eventType = selectedEventType ?: return
        // If the status group was never touched, this falls back to the abnormal_status_attention
        // string resource.
        val status = selectedStatus ?: getString(R.string.abnormal_status_attention)
        // Optional; stored trimmed and possibly empty.
        val followup = etFollowup.text.toString().trim()

        AbnormalEventStore.addRecord(
            AbnormalEventStore.AbnormalEventRecord(
                eventType = eventType,
                status = status,
                description = desc,
                followup = followup,
            ),
        )
        Toast.makeText(this, R.string.abnormal_toast_saved, Toast.LENGTH_SHORT).show()
        // Refreshed after addRecord, so the counts include the new record.
        updateStats()
        finish()
    }

    private fun updateStats() {
        tvStats.text = getString(
            R.string.abnormal_stats,
            AbnormalEventStore.getCount(),
            AbnormalEventStore.getPendingCount(),
        )
    }
}

/*
 * Shows the four standard care flows (morning, medication, night, visit) as folding checklist
 * cards built from the care_flow_*_item_N strings. Each tick is written to ChecklistStore under
 * today's key, so ticks reset with the day, and the card's subtitle shows how many of its items
 * are done. Below the cards a note for the day is saved to ChecklistStore, and a button opens
 * AbnormalEventActivity, its label showing how many abnormal events are recorded.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.AbnormalEventStore
import com.solnotro.carerecord.util.ChecklistStore

/**
 * 标准照护流程页：四个流程清单按天打卡，附当日备注与异常登记入口。
 */
class CareFlowActivity : AppCompatActivity() {

    /** 一个流程：卡片 id、存储 key 前缀、标题、副标题与清单条目字符串。 */
    private class Flow(
        val cardId: Int,
        val key: String,
        val titleRes: Int,
        val subtitleRes: Int,
        val itemRes: List<Int>
    )

    /**
     * Filled from the store once, when the screen is created; only the save button writes it back.
     */
    private lateinit var etNote: EditText
    /**
     * Its label is set in onResume, so a count changed on AbnormalEventActivity shows on return.
     */
    private lateinit var btnAbnormal: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_flow)

        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Each flow fills its own card, found by cardId; each card layout must hold the tv_title,
        // tv_subtitle, btn_toggle and ll_checklist_container children looked up there.
        flows.forEach { bindFlowCard(it) }

        etNote.setText(ChecklistStore.getTodayNote())
        findViewById<Button>(R.id.btn_save_note).setOnClickListener {
            // Each tap saves the trimmed text, an empty note included.
            ChecklistStore.saveTodayNote(etNote.text.toString().trim())
            Toast.makeText(this, R.string.care_flow_note_saved, Toast.LENGTH_SHORT).show()
        }
        btnAbnormal.setOnClickListener {
            startActivity(Intent(this, AbnormalEventActivity::class.java))
        }
    }

    /** 从异常登记页返回后刷新按钮上的条数。 */
    override fun onResume() {
        // Runs after onCreate on first show, so btnAbnormal is already bound; zero gets its own
        // label rather than a count of 0.
        super.onResume()
        val count = AbnormalEventStore.getCount()
        btnAbnormal.text = if (count == 0) {
            getString(R.string.care_flow_abnormal_btn_none)
        } else {
            getString(R.string.care_flow_abnormal_btn, count)
        }
    }

    private fun bindViews() {
        etNote = findViewById(R.id.et_note)
        btnAbnormal = findViewById(R.id.btn_care_flow_abnormal)
    }

    /** 填充一张流程卡：标题、进度、可折叠的勾选清单（默认收起）。 */
    private fun bindFlowCard(flow: Flow) {
        val card = findViewById<View>(flow.cardId)
        val tvSubtitle = card.findViewById<TextView>(R.id.tv_subtitle)
        val btnToggle = card.findViewById<TextView>(R.id.btn_toggle)
        val llChecklist = card.findViewById<LinearLayout>(R.id.ll_checklist_container)
        card.findViewById<TextView>(R.id.tv_title).setText(flow.titleRes)

        // Each key is the flow's key plus a 1-based index, e.g. "morning_1" to "morning_6" for six
        // items; the keys themselves carry no date.
        val itemKeys = flow.itemRes.indices.map { "${flow.key}_${it + 1}" }
        // Reads the checked set from the store on every call rather than caching it, so the count
        // includes the tick just written.
        val updateSubtitle = {
            val checked = ChecklistStore.getTodayChecked()
            tvSubtitle.text = getString(
                R.string.care_flow_subtitle_format,
                getString(flow.subtitleRes),
                itemKeys.count { it in checked },
                itemKeys.size
            )
        }

        llChecklist.removeAllViews()
        val checked = ChecklistStore.getTodayChecked()
        flow.itemRes.forEachIndexed { i, res ->
            val checkBox = CheckBox(this)
            checkBox.text = getString(res)
            // The initial state is set before the listener is attached, so restoring ticks does
            // not write them back to the store.
            checkBox.isChecked = itemKeys[i] in checked
            // Each change is written to the store before the recount, e.g. ticking 2 of the 5
            // night items shows 2 and 5 in the subtitle.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                ChecklistStore.setChecked(itemKeys[i], isChecked)
                updateSubtitle()
            }
            llChecklist.addView(checkBox)
        }
        // Sets the subtitle for the loaded state, since no listener has fired yet.
        updateSubtitle()

        // Every card starts folded, whatever its progress; the toggle then flips between GONE and
        // VISIBLE.
        llChecklist.visibility = View.GONE
        btnToggle.text = getString(R.string.care_flow_expand)
        btnToggle.setOnClickListener {
            val expanded = llChecklist.visibility == View.VISIBLE
            llChecklist.visibility = if (expanded) View.GONE else View.VISIBLE
            btnToggle.text = getString(if (expanded) R.string.care_flow_expand else R.string.care_flow_collapse)
        }
    }

    companion object {
        /**
         * The item lists set each card's size: 6 morning, 5 medication, 5 night and 5 visit, so
         * ITEM_COUNT is 21. Stored ticks are looked up by key, so renaming a key or reordering
         * items leaves earlier ticks unmatched.
         */
        private val flows = listOf(
            Flow(
                R.id.flow_morning, "morning", R.string.care_flow_morning_title, R.string.care_flow_morning_subtitle,
                listOf(
                    R.string.care_flow_morning_item_1, R.string.care_flow_morning_item_2,
                    R.string.care_flow_morning_item_3, R.string.care_flow_morning_item_4,
                    R.string.care_flow_morning_item_5, R.string.care_flow_morning_item_6
                )
            ),
            Flow(
                R.id.flow_medication, "medication", R.string.care_flow_medication_title,
                R.string.care_flow_medication_subtitle,
                listOf(
                    R.string.care_flow_medication_item_1, R.string.care_flow_medication_item_2,
                    R.string.care_flow_medication_item_3, R.string.care_flow_medication_item_4,
                    R.string.care_flow_medication_item_5
                )
            ),
            Flow(
                R.id.flow_night, "night", R.string.care_flow_night_title, R.string.care_flow_night_subtitle,
                listOf(
                    R.string.care_flow_night_item_1, R.string.care_flow_night_item_2,
                    R.string.care_flow_night_item_3, R.string.care_flow_night_item_4,
                    R.string.care_flow_night_item_5
                )
            ),
            Flow(
                R.id.flow_visit, "visit", R.string.care_flow_visit_title, R.string.care_flow_visit_subtitle,
                listOf(
                    R.string.care_flow_visit_item_1, R.string.care_flow_visit_item_2,
                    R.string.care_flow_visit_item_3, R.string.care_flow_visit_item_4,
                    R.string.care_flow_visit_item_5
                )
            ),
        )

        /** 四个流程的条目总数（"我的"页状态行的分母）。 */
        val ITEM_COUNT = flows.sumOf { it.itemRes.size }
    }
}

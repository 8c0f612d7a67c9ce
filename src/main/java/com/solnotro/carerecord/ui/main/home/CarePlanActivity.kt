/*
 * Lets a caregiver build a care plan: each item has a name and one period of the day (morning,
 * daytime or evening, chosen with three single-choice chips, morning preselected). A blank name is
 * refused with a toast. Items go to CarePlanStore; the list below the form is redrawn from the
 * store after every add or delete, and shows an empty state when there is nothing.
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
import androidx.core.content.ContextCompat

import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.CarePlanStore

/**
 * 照护计划页：添加照护项（名称 + 时段），列表展示并可删除。
 */
class CarePlanActivity : AppCompatActivity() {

    /**
     * Its trimmed text must be non-empty before onAdd stores anything.
     */
    private lateinit var etCareName: EditText
    /**
     * Shows the item count, set on every redraw, zero included.
     */
    private lateinit var tvAddedTitle: TextView
    private lateinit var llCareContainer: LinearLayout
    private lateinit var llCareEmpty: LinearLayout

    /** 时段 Chip 与其名称字符串，顺序即早晨 / 白天 / 晚上。 */
    private val periodChips = listOf(
        R.id.chip_period_morning to R.string.care_plan_period_morning,
        R.id.chip_period_daytime to R.string.care_plan_period_daytime,
        R.id.chip_period_evening to R.string.care_plan_period_evening,
    )
    /**
     * Index into periodChips, where 0 is morning; onCreate selects it, so a period is always set.
     */
    private var selectedPeriod = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_plan)

        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Each chip's click passes its list position, so the order of periodChips decides which
        // index each chip stands for.
        periodChips.forEachIndexed { i, chip ->
            findViewById<TextView>(chip.first).setOnClickListener { selectPeriod(i) }
        }
        // Gives the first chip the selected style and the others the unselected style at start.
        selectPeriod(0)
        findViewById<Button>(R.id.btn_add_care).setOnClickListener { onAdd() }
        renderList()
    }

    private fun bindViews() {
        etCareName = findViewById(R.id.et_care_name)
        tvAddedTitle = findViewById(R.id.tv_added_title)
        llCareContainer = findViewById(R.id.ll_care_container)
        llCareEmpty = findViewById(R.id.ll_care_empty)
    }

    /** 单选：选中的 Chip 高亮，其余恢复未选样式。 */
    private fun selectPeriod(index: Int) {
        // Stored before restyling; onAdd reads it later to look up the period name.
        selectedPeriod = index
        periodChips.forEachIndexed { i, chip ->
            val view = findViewById<TextView>(chip.first)
            val selected = i == index
            view.setBackgroundResource(
                if (selected) R.drawable.bg_records_chip_selected else R.drawable.bg_records_chip_unselected
            )
            view.setTextColor(ContextCompat.getColor(this, if (selected) R.color.white else R.color.text_dark))
        }
    }

    private fun onAdd() {
        val name = etCareName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.care_plan_name_empty, Toast.LENGTH_SHORT).show()
            etCareName.requestFocus()
            return
        }
        // The period is stored as its resolved display string, not the index, so the list shows it
        // as it was worded at save time.
        CarePlanStore.add(
            CarePlanStore.CareItem(name = name, period = getString(periodChips[selectedPeriod].second))
        )
        Toast.makeText(this, R.string.care_plan_add_success, Toast.LENGTH_SHORT).show()
        etCareName.setText("")
        renderList()
    }

    /** 从 CarePlanStore 重新渲染已添加的照护项。 */
    private fun renderList() {
        val items = CarePlanStore.getAll()
        llCareContainer.removeAllViews()
        tvAddedTitle.text = getString(R.string.care_plan_added_title, items.size)

        // With no items the container is hidden and the empty state shown; the early return skips
        // the row loop.
        if (items.isEmpty()) {
            llCareContainer.visibility = View.GONE
            llCareEmpty.visibility = View.VISIBLE
            return
        }
        llCareContainer.visibility = View.VISIBLE
        llCareEmpty.visibility = View.GONE

        for (item in items) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_care_plan, llCareContainer, false)
            row.findViewById<TextView>(R.id.tv_care_name).text = item.name
            row.findViewById<TextView>(R.id.tv_care_period).text = item.period
            // The handler keeps this item's id, deletes it from the store and redraws the whole
            // list, which also updates the count.
            row.findViewById<TextView>(R.id.tv_care_delete).setOnClickListener {
                CarePlanStore.delete(item.id)
                renderList()
            }
            llCareContainer.addView(row)
        }
    }
}

/*
 * The chip look of the Schedule tab and the companion entry sheet (bg_shift_chip_*: filled with
 * white text when selected, light with dark text otherwise), and the row of RoleType chips both
 * screens pick a caregiver's role from. A tap hands the role to the caller, which answers with the
 * role now picked (null for none), and every chip of the row is restyled to match.
 */
package com.solnotro.carerecord.ui.main.schedule

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R

/**
 * 排班 chip：选中样式与角色单选行。
 */
object ShiftChip {

    fun style(chip: TextView, selected: Boolean) {
        chip.isSelected = selected
        chip.setBackgroundResource(
            if (selected) R.drawable.bg_shift_chip_selected else R.drawable.bg_shift_chip_unselected
        )
        chip.setTextColor(
            ContextCompat.getColor(chip.context, if (selected) R.color.white else R.color.text_dark)
        )
    }

    /** 在 row 中按 RoleType 顺序生成角色 chip；点击交给 onTap，其返回值为当前选中的角色。 */
    fun fillRoles(row: LinearLayout, onTap: (RoleType) -> RoleType?) {
        val context = row.context
        val dp = context.resources.displayMetrics.density
        row.removeAllViews()
        val chips = RoleType.values().associateWith { role ->
            TextView(context).apply {
                text = context.getString(role.labelRes)
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding((14 * dp).toInt(), (8 * dp).toInt(), (14 * dp).toInt(), (8 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * dp).toInt() }
                style(this, false)
                row.addView(this)
            }
        }
        chips.forEach { (role, chip) ->
            chip.setOnClickListener {
                val picked = onTap(role)
                chips.forEach { (r, v) -> style(v, r == picked) }
            }
        }
    }
}

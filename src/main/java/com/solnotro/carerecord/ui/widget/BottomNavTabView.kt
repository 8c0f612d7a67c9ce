/*
 * Builds a vertical, clickable tab item with a 24dp icon above an 11sp single-line label, both
 * tinted with the tab_selected or tab_unselected color. Callers fill it with bind, and setSelected
 * then recolors both views, so the tint matches the selection state whichever of the two is called
 * first.
 */
package com.solnotro.carerecord.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R

class BottomNavTabView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val iconView: ImageView
    private val textView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        val tv = TypedValue()
        // The ripple background is set only when the theme resolves selectableItemBackground;
        // otherwise the view keeps no background.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
            setBackground(ContextCompat.getDrawable(context, tv.resourceId))
        }

        // dp truncates toward zero, so at a density of 2.75 the 2dp gap becomes 5 pixels rather
        // than 5.5.
        val iconSize = dp(24)
        val gapSize = dp(2)
        val vPad = dp(6)

        iconView = ImageView(context).apply {
            layoutParams = LayoutParams(iconSize, iconSize)
        }

        textView = TextView(context).apply {
            textSize = 11f
            includeFontPadding = false
            isSingleLine = true
        }

        setPadding(0, vPad, 0, vPad)
        addView(iconView)
        addView(
            textView, LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            ).apply { topMargin = gapSize })
    }

    /**
     * Calls applyState so a freshly bound tab takes the tint for its current selection without
     * waiting for a setSelected call.
     */
    fun bind(iconRes: Int, label: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = label
        applyState()
    }

    /**
     * Overrides the framework selection setter so every selection change also repaints the icon
     * and the label.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyState()
    }

    private fun applyState() {
        // The color resource is looked up on every call, so the tint follows the current context's
        // configuration.
        val colorRes = if (isSelected) R.color.tab_selected else R.color.tab_unselected
        val color = ContextCompat.getColor(context, colorRes)
        // The single-color filter recolors the whole icon, so the icon artwork keeps only its
        // shape.
        iconView.setColorFilter(color)
        textView.setTextColor(color)
    }

    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()
}

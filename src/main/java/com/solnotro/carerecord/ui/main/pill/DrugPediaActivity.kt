/*
 * Shows a drug reference screen. onCreate takes one snapshot of every card from DrugPediaStore,
 * builds one chip per card in a row, and draws the selected card into a container below it.
 * currentId is the selection state the chips and the card view share: a chip click updates it,
 * restyles the chips, then redraws the card. If the store has no cards, the chip row is hidden, an
 * empty message is shown, and no chips or card are built.
 */
package com.solnotro.carerecord.ui.main.pill

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DrugPediaStore

/**
 * 药品百科。
 * 顶部 chip 切换多个药卡。
 * 每张卡为纸面卡片样式，care 提示用粉色气泡底，watch 提示用奶油底。
 */
class DrugPediaActivity : AppCompatActivity() {

    /**
     * These views are bound in onCreate and must be assigned before buildChips or renderCard run,
     * because reading an unassigned lateinit throws.
     */
    private lateinit var chipRow: LinearLayout
    private lateinit var cardContainer: LinearLayout
    private lateinit var emptyView: TextView

    /**
     * Snapshot taken once in onCreate. Chip order and the position-based matching in
     * syncChipStyles both follow this list's order.
     */
    private var all: List<DrugPediaStore.DrugCard> = emptyList()
    /**
     * Id of the card on screen. It stays null when the store is empty, because onCreate returns
     * before choosing one.
     */
    private var currentId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drug_pedia)
        chipRow = findViewById(R.id.pedia_chip_row)
        cardContainer = findViewById(R.id.pedia_card_container)
        emptyView = findViewById(R.id.pedia_empty)
        findViewById<ImageView>(R.id.pedia_back).setOnClickListener { finish() }

        all = DrugPediaStore.getAll()
        if (all.isEmpty()) {
            chipRow.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            // The early return skips chip building and rendering, so the card container stays
            // empty.
            return
        }
        // The first card is the default selection, so the first chip starts highlighted.
        currentId = all.first().id
        buildChips()
        renderCard()
    }

    private fun buildChips() {
        // Clearing first keeps the chips from doubling if this runs again.
        chipRow.removeAllViews()
        for (card in all) {
            val tv = TextView(this).apply {
                text = card.name
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(dp(14), 0, dp(14), 0)
                // The order matters here: set the id, then restyle the chips, then redraw. Both
                // later steps read currentId.
                setOnClickListener {
                    currentId = card.id
                    syncChipStyles()
                    renderCard()
                }
            }
            chipRow.addView(tv)
        }
        // Applies the initial highlight only after every chip exists, because syncChipStyles walks
        // the row's children.
        syncChipStyles()
    }

    private fun syncChipStyles() {
        for (i in 0 until chipRow.childCount) {
            val tv = chipRow.getChildAt(i) as TextView
            // Chip i pairs with all[i] because buildChips added them in list order. Styling is
            // decided by comparing that card's id with currentId.
            val isSelected = all.getOrNull(i)?.id == currentId
            tv.setBackgroundResource(
                if (isSelected) R.drawable.bg_class_category_chip_selected
                else R.drawable.bg_class_category_chip
            )
            tv.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (isSelected) R.color.white else R.color.text_gray
                )
            )
        }
    }

    private fun renderCard() {
        // Looks the card up again in the store rather than in all. On a null or unknown id it
        // returns before clearing, so the previous card stays on screen.
        val card = DrugPediaStore.byId(currentId) ?: return
        // The panel is rebuilt from scratch on every selection, not updated in place.
        cardContainer.removeAllViews()

        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_paper_card)
            setPadding(dp(20), dp(20), dp(20), dp(20))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        cardContainer.addView(panel)

        // The name is always shown, as a 22sp bold value under its label.
        panel.addView(buildLabel(getString(R.string.pill_pedia_label_name)))
        panel.addView(buildValue(card.name, 22f, bold = true))
        // Optional sections are skipped when empty or whitespace-only, so no label appears without
        // a value.
        if (card.alias.isNotBlank()) {
            // The 14dp top margin separates this section from the value above, instead of the
            // label's default 4dp.
            panel.addView(buildLabel(getString(R.string.pill_pedia_label_alias), marginTopDp = 14))
            panel.addView(buildValue(card.alias, 15f))
        }
        if (card.dosage.isNotBlank()) {
            panel.addView(buildLabel(getString(R.string.pill_pedia_label_dosage), marginTopDp = 14))
            panel.addView(buildValue(card.dosage, 15f))
        }
        if (card.care.isNotBlank()) {
            // The care note sits in a full-width box with a pink background, 14dp below the
            // previous section.
            val careBox = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_bubble_pink)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(14) }
            }
            careBox.addView(buildLabel(getString(R.string.pill_pedia_label_care)))
            careBox.addView(buildValue(card.care, 14f))
            panel.addView(careBox)
        }
        if (card.watch.isNotBlank()) {
            // The watch note uses a cream background and a smaller 10dp gap, so it sits closer to
            // the care box.
            val watchBox = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_paper_cream)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(10) }
            }
            watchBox.addView(buildLabel(getString(R.string.pill_pedia_label_watch)))
            watchBox.addView(buildValue(card.watch, 14f))
            panel.addView(watchBox)
        }
    }

    /**
     * Labels wrap their text. Any marginTopDp of zero or less leaves the top margin at 0.
     */
    private fun buildLabel(text: String, marginTopDp: Int = 4): TextView = TextView(this).apply {
        this.text = text
        textSize = 12f
        setTextColor(ContextCompat.getColor(this@DrugPediaActivity, R.color.text_gray))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { if (marginTopDp > 0) topMargin = dp(marginTopDp) }
    }

    /**
     * Values fill the width so long text wraps, sit 4dp under their label and get 4dp of extra
     * line spacing. bold keeps the current font family.
     */
    private fun buildValue(text: String, sizeSp: Float, bold: Boolean = false): TextView =
        TextView(this).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(ContextCompat.getColor(this@DrugPediaActivity, R.color.text_dark))
            setLineSpacing(dp(4).toFloat(), 1f)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(4) }
        }

    /**
     * The product is truncated, not rounded. For example, at density 2.75, 14 gives 38.5, which
     * becomes 38 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}

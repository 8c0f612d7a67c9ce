/*
 * Inserts a promo card at the top of a tab page, choosing the inset or the immersive layout from
 * tab_promo_use_inset, then fills in its image, title, subtitle and click handler. In the
 * immersive case an insets listener adds the status bar height to the card's height, to match the
 * edge-to-edge window that TabBarUi sets up under the same flag.
 */
package com.solnotro.carerecord.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.solnotro.carerecord.R

/** Tab 页顶部的推广卡片。 */
object TabPromoCard {

    fun attach(
        parent: ViewGroup,
        @DrawableRes imageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int,
        onClick: (() -> Unit)? = null
    ) {
        val inflater = LayoutInflater.from(parent.context)
        val usesInset = parent.resources.getBoolean(R.bool.tab_promo_use_inset)
        // 两种布局都插在父容器的最前面。
        val card = inflater.inflate(
            if (usesInset) R.layout.view_tab_promo_inset else R.layout.view_tab_promo_immersive,
            parent,
            false
        )
        parent.addView(card, 0)
        bind(card, imageRes, titleRes, subtitleRes, onClick)
        if (!usesInset) {
            applyImmersivePromoHeight(card)
        }
    }

    private fun applyImmersivePromoHeight(card: View) {
        ViewCompat.setOnApplyWindowInsetsListener(card) { view, windowInsets ->
            val statusBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val baseHeight = view.resources.getDimensionPixelSize(R.dimen.tab_promo_height_immersive)
            // For example, a 200 px base height with a 63 px status bar gives 263 px.
            val targetHeight = baseHeight + statusBar.top
            val params = view.layoutParams
            // Assigning layoutParams requests a new layout, so the height is reassigned only when
            // it differs, which avoids repeated layout passes when insets are dispatched again.
            if (params.height != targetHeight) {
                params.height = targetHeight
                view.layoutParams = params
            }
            // Returns the insets unconsumed, so other views still receive them.
            windowInsets
        }
        // Requests an insets pass so the listener runs even if the window dispatched its insets
        // before the card was added.
        ViewCompat.requestApplyInsets(card)
    }

    /**
     * Can also rebind a card that is already in place; a null onClick removes any earlier listener
     * and makes the root non-clickable.
     */
    fun bind(
        root: View,
        @DrawableRes imageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int,
        onClick: (() -> Unit)? = null
    ) {
        root.findViewById<ImageView>(R.id.tab_promo_image).setImageResource(imageRes)
        root.findViewById<TextView>(R.id.tab_promo_title).setText(titleRes)
        root.findViewById<TextView>(R.id.tab_promo_subtitle).setText(subtitleRes)
        if (onClick != null) {
            root.setOnClickListener { onClick() }
        } else {
            root.setOnClickListener(null)
            // setOnClickListener makes the view clickable even when given null, so clickability
            // has to be cleared afterward.
            root.isClickable = false
        }
    }
}

/*
 * Makes the main window edge-to-edge with a transparent status bar only when tab_promo_use_inset
 * is false, and otherwise leaves the window untouched. TabPromoCard reads the same flag, so the
 * window setup and the promo layout always agree.
 */
package com.solnotro.carerecord.ui.widget

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.solnotro.carerecord.R

object TabBarUi {

    fun applyMainWindow(activity: AppCompatActivity) {
        val promoUsesInset = activity.resources.getBoolean(R.bool.tab_promo_use_inset)
        // immersive 布局：内容延伸到状态栏下方，状态栏透明并使用深色图标。
        if (!promoUsesInset) {
            WindowCompat.setDecorFitsSystemWindows(activity.window, false)
            activity.window.statusBarColor = Color.TRANSPARENT
            WindowInsetsControllerCompat(
                activity.window,
                activity.window.decorView
            ).isAppearanceLightStatusBars = true
        }
    }
}

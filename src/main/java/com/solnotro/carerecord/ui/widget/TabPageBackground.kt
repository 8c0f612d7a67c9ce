/*
 * Stacks a tab page's content over a full-size background image inside a FrameLayout, with the
 * image layer at index 0 and the content at index 1. wrapScrollTab inflates a layout, stretches it
 * inside a vertical wrapper and passes that wrapper to wrap. tabPageRoot later depends on this
 * child order to get the wrapper back.
 */
package com.solnotro.carerecord.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R

/**
 * Tab 页通用背景图层（[R.layout.view_tab_page_background]）。
 */
object TabPageBackground {

    /** 将布局内容包进竖向容器（内容背景透明），再叠加到背景图之上。 */
    fun wrapScrollTab(
        inflater: LayoutInflater,
        container: ViewGroup?,
        layoutId: Int,
        @DrawableRes backgroundRes: Int
    ): View {
        // Passing the container with attachToRoot false lets the layout's root params resolve
        // against the container without adding the view; those params are replaced below.
        val content = inflater.inflate(layoutId, container, false)
        val wrapper = LinearLayout(content.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // A height of 0 with weight 1 makes the content fill all the vertical space the wrapper
        // has.
        content.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        )
        content.setBackgroundColor(
            ContextCompat.getColor(content.context, android.R.color.transparent)
        )
        wrapper.addView(content)
        return wrap(wrapper, backgroundRes)
    }

    /** 从已挂载的 tab 页根节点取出内容 LinearLayout。 */
    fun tabPageRoot(view: View?): LinearLayout? {
        // Returns null when the view is not a FrameLayout or its second child is missing or not a
        // LinearLayout, so only views built by wrapScrollTab give a result.
        return (view as? FrameLayout)?.getChildAt(1) as? LinearLayout
    }

    fun wrap(content: View, @DrawableRes backgroundRes: Int): View {
        val context = content.context
        return FrameLayout(context).apply {
            val background = LayoutInflater.from(context).inflate(
                R.layout.view_tab_page_background,
                this,
                false
            )
            background.findViewById<ImageView>(R.id.tab_page_bg_image)
                .setImageResource(backgroundRes)
            // The background is added first so it sits underneath, since FrameLayout draws later
            // children on top.
            addView(background, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            addView(content, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
    }
}

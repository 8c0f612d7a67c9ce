/*
 * Draws a circular progress ring with a percentage label in its center, always at the fixed square
 * size ring_progress_size. The progress setter clamps the value to 0–100 and redraws only on a
 * change, and onDraw reads progress, the three paints and arcRect on every frame. The paints start
 * with the header palette, and useCardPalette swaps all three colors at once and redraws, so it
 * can be called at any time after construction.
 */
package com.solnotro.carerecord.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R

class RingProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var progress: Float = 0f
        set(value) {
            // Clamping keeps the sweep within one full turn: 150 becomes 100 and -5 becomes 0.
            val clamped = value.coerceIn(0f, 100f)
            // Skips the redraw when the clamped value is unchanged, e.g. setting 120 while
            // progress is already 100.
            if (field != clamped) {
                field = clamped
                invalidate()
            }
        }

    /** 供 setProgress(x) 形式调用；参数取 Number，以免与 progress 的 setter 同一 JVM 签名。 */
    fun setProgress(value: Number) { progress = value.toFloat() }

    private val strokeWidthPx = resources.getDimension(R.dimen.ring_progress_stroke)
    private var trackColor = ContextCompat.getColor(context, R.color.header_teal_track)
    private var foregroundColor = ContextCompat.getColor(context, R.color.header_text_primary)
    private var centerTextColor = foregroundColor

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        color = trackColor
        strokeCap = Paint.Cap.ROUND
    }
    private val foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        color = foregroundColor
        strokeCap = Paint.Cap.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = centerTextColor
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics
        )
    }
    /**
     * Reused by every onDraw, so drawing allocates no new rectangle.
     */
    private val arcRect = RectF()

    fun useCardPalette() {
        trackColor = ContextCompat.getColor(context, R.color.primary_tint)
        foregroundColor = ContextCompat.getColor(context, R.color.primary)
        centerTextColor = ContextCompat.getColor(context, R.color.text_dark)
        trackPaint.color = trackColor
        foregroundPaint.color = foregroundColor
        textPaint.color = centerTextColor
        invalidate()
    }

    /**
     * Ignores the parent's measure specs, so wrap_content, match_parent and exact sizes all give
     * the same dimension.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = resources.getDimensionPixelSize(R.dimen.ring_progress_size)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A stroke is centered on its path, so the radius is pulled in by half the stroke width to
        // keep the ring inside the view; a 100 px view with an 8 px stroke gives a radius of 46.
        val inset = strokeWidthPx / 2f
        val diameter = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val radius = diameter / 2f - inset
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(arcRect, 0f, 360f, false, trackPaint)
        if (progress > 0f) {
            // Starting at -90 degrees makes the arc grow clockwise from twelve o'clock; progress
            // 25 sweeps 90 degrees.
            canvas.drawArc(arcRect, -90f, 360f * (progress / 100f), false, foregroundPaint)
        }
        // toInt truncates, so 99.9 is shown as 99%.
        val text = "${progress.toInt()}%"
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text's vertical middle sits on cy.
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, cx, baseline, textPaint)
    }
}

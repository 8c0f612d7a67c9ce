/*
 * Draws the "today's journal" poster that JournalExportActivity previews, saves and shares. The
 * poster is a cream background with a title and one text row per kind of data (date, mood,
 * encouragement, vitals, pills, medication safety); an empty value shows a dash, and a row too wide
 * for the poster wraps onto further lines. Setting data redraws the view, and renderToBitmap draws
 * the same rows into a new bitmap.
 */
package com.solnotro.carerecord.ui.main.mine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R

/**
 * 今日手账海报预览：纯文字行绘制在纸色背景上。
 */
class JournalPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * 海报数据。日期行、每日寄语（内置种子轮换）与用药安全行（无报告时为「未核对」）总有文字，
     * 所以 [hasAnyContent] 只看今日记下的心情、体征、服药三类。
     */
    data class Data(
        val dateRow: String = "",
        val moodText: String = "",
        val encText: String = "",
        val vitalsText: String = "",
        val pillText: String = "",
        val medSafetyText: String = ""
    ) {
        val hasAnyContent: Boolean
            get() = listOf(moodText, vitalsText, pillText).any { it.isNotBlank() }
    }

    /** 设置后立即重绘。 */
    var data: Data = Data()
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density

    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_dark)
        textSize = 20 * density
        isFakeBoldText = true
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_dark)
        textSize = 15 * density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawPoster(canvas, width)
    }

    private fun drawPoster(canvas: Canvas, posterWidth: Int) {
        canvas.drawColor(ContextCompat.getColor(context, R.color.paper_cream_bg))
        val left = 20 * density
        var y = 40 * density
        canvas.drawText(context.getString(R.string.my_export_preview_title), left, y, titlePaint)
        val rows = listOf(
            R.string.my_export_label_date to data.dateRow,
            R.string.my_export_label_mood to data.moodText,
            R.string.my_export_label_quote to data.encText,
            R.string.my_export_label_vitals to data.vitalsText,
            R.string.my_export_label_pill to data.pillText,
            R.string.my_export_label_safety to data.medSafetyText
        )
        val maxWidth = posterWidth - 2 * left
        for ((labelRes, value) in rows) {
            y += 32 * density
            val shown = if (value.isBlank()) "—" else value
            var line = "${context.getString(labelRes)}：$shown"
            while (true) {
                val count = maxOf(1, textPaint.breakText(line, true, maxWidth, null))
                canvas.drawText(line, 0, count, left, y, textPaint)
                if (count == line.length) break
                line = line.substring(count)
                y += 22 * density
            }
        }
    }

    /** 按当前尺寸（未布局时用 360×480dp）把海报画进新位图。 */
    fun renderToBitmap(): Bitmap {
        val w = if (width > 0) width else (360 * density).toInt()
        val h = if (height > 0) height else (480 * density).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawPoster(Canvas(bmp), w)
        return bmp
    }
}

/*
 * Shows one lesson looked up in LessonStore by the id passed in the launching intent. The screen
 * has a header with the cover icon, category, read time, title and summary, then a body built in
 * code from the lesson's blocks, then a favorite toggle. onCreate binds the views first; if the
 * lookup finds nothing it toasts and finishes before any rendering runs. Every size goes through
 * dp(), and all block views share the same full-width layout with a top margin.
 */
package com.solnotro.carerecord.ui.main.classroom

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.LessonStore

/**
 * 单课详情页。
 *
 *  - 使用 LinearLayout 容器 + 代码动态渲染 block。
 *  - 3 种 block 视觉差异：paragraph（普通段落）、quote（浅米色卡）、tip（粉色气泡）。
 *  - 收藏交互：底部"收藏/已收藏"按钮。
 */
class LessonDetailActivity : AppCompatActivity() {

    /**
     * Kept as a field because the favorite click handler reads it long after onCreate returns; a
     * missing extra becomes a non-null String instead of null.
     */
    private var lessonId: String = ""

    private lateinit var bodyContainer: LinearLayout
    private lateinit var favButton: TextView
    private lateinit var coverIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_detail)

        lessonId = intent.getStringExtra(EXTRA_LESSON_ID).orEmpty()
        val lesson = LessonStore.byId(lessonId)

        bodyContainer = findViewById(R.id.lesson_detail_body)
        favButton = findViewById(R.id.lesson_detail_fav_btn)
        coverIcon = findViewById(R.id.lesson_detail_icon)

        findViewById<ImageView>(R.id.lesson_detail_back).setOnClickListener { finish() }

        // An unknown id ends the screen here, so renderHero, renderBlocks and bindFavorite can
        // assume a lesson exists.
        if (lesson == null) {
            Toast.makeText(this, R.string.class_detail_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        renderHero(lesson)
        renderBlocks(lesson)
        bindFavorite()
    }

    private fun renderHero(lesson: LessonStore.Lesson) {
        // The cover name is resolved at runtime through iconResOf, so a name with no matching
        // drawable still shows the default icon.
        coverIcon.setImageResource(iconResOf(lesson.coverIcon))
        findViewById<TextView>(R.id.lesson_detail_category).text = lesson.category
        findViewById<TextView>(R.id.lesson_detail_time).text =
            getString(R.string.class_card_minutes_fmt, lesson.readTime)
        findViewById<TextView>(R.id.lesson_detail_title).text = lesson.title
        findViewById<TextView>(R.id.lesson_detail_summary).text = lesson.summary
    }

    /**
     * 根据 block.type 渲染对应视觉：
     *  - paragraph：纸质卡片背景 + dark 字
     *  - quote：浅米色卡片，带标签
     *  - tip：粉色气泡，带标签
     *  - 未知 type：按 paragraph 兜底
     */
    private fun renderBlocks(lesson: LessonStore.Lesson) {
        // Clearing first keeps a second call from appending a duplicate copy of every block; views
        // are added in the order of lesson.blocks.
        bodyContainer.removeAllViews()
        for (block in lesson.blocks) {
            val view: View = when (block.blockType()) {
                LessonStore.BlockType.QUOTE -> buildQuote(block.text)
                LessonStore.BlockType.TIP -> buildTip(block.text)
                else -> buildParagraph(block.text)
            }
            bodyContainer.addView(view)
        }
    }

    private fun buildParagraph(text: String): View {
        val tv = TextView(this)
        tv.text = text
        tv.textSize = 16f
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_dark))
        // The extra spacing is in pixels and the multiplier stays 1, so each line grows by exactly
        // 8dp.
        tv.setLineSpacing(dp(8).toFloat(), 1f)
        tv.setBackgroundResource(R.drawable.bg_paper_card)
        tv.setPadding(dp(16), dp(16), dp(16), dp(16))
        tv.layoutParams = layoutParamsFor()
        return tv
    }

    private fun buildQuote(text: String): View {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.setBackgroundResource(R.drawable.bg_paper_cream)
        container.setPadding(dp(16), dp(14), dp(16), dp(14))
        container.layoutParams = layoutParamsFor()

        // 引用标签
        val label = TextView(this)
        label.text = getString(R.string.class_detail_quote_label)
        label.textSize = 12f
        label.setTextColor(ContextCompat.getColor(this, R.color.primary))
        label.setTypeface(label.typeface, Typeface.BOLD)
        container.addView(label)

        val body = TextView(this)
        body.text = text
        body.textSize = 16f
        body.setTextColor(ContextCompat.getColor(this, R.color.text_dark))
        body.setLineSpacing(dp(6).toFloat(), 1f)
        // Only top padding, which separates the body from the label; horizontal padding comes from
        // the container.
        body.setPadding(0, dp(6), 0, 0)
        container.addView(body)

        return container
    }

    /**
     * Same structure as buildQuote, but with a pink bubble, a different label and label color, and
     * 15sp body text instead of 16sp.
     */
    private fun buildTip(text: String): View {
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.setBackgroundResource(R.drawable.bg_bubble_pink)
        container.setPadding(dp(16), dp(14), dp(16), dp(14))
        container.layoutParams = layoutParamsFor()

        val label = TextView(this)
        label.text = getString(R.string.class_detail_tip_label)
        label.textSize = 12f
        label.setTextColor(ContextCompat.getColor(this, R.color.secondary_dark))
        label.setTypeface(label.typeface, Typeface.BOLD)
        container.addView(label)

        val body = TextView(this)
        body.text = text
        body.textSize = 15f
        body.setTextColor(ContextCompat.getColor(this, R.color.text_dark))
        body.setLineSpacing(dp(6).toFloat(), 1f)
        body.setPadding(0, dp(6), 0, 0)
        container.addView(body)

        return container
    }

    /**
     * Builds a new params object on each call because each child view needs its own. Width fills
     * the container, and every block, the first included, is pushed 8dp below what comes before
     * it.
     */
    private fun layoutParamsFor(): LinearLayout.LayoutParams {
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        lp.topMargin = dp(8)
        return lp
    }

    /**
     * Truncates instead of rounding: at density 1.5, dp(16) is 24 px, while at 1.75, dp(6) is 10.5
     * and becomes 10.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun bindFavorite() {
        // Re-reads the favorite state from LessonStore on every call instead of caching it, so the
        // text, background and text color all follow the store.
        fun sync() {
            val fav = LessonStore.isFavorite(lessonId)
            favButton.setText(if (fav) R.string.class_detail_unfav else R.string.class_detail_fav)
            favButton.setBackgroundResource(
                if (fav) R.drawable.bg_mine_action_outline_red else R.drawable.bg_profile_save_btn
            )
            favButton.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (fav) R.color.badge_red else R.color.white,
                )
            )
        }
        // First pass, so the button matches the stored state before any tap.
        sync()
        favButton.setOnClickListener {
            // The return value of toggleFavorite picks the toast message, while sync re-reads the
            // store to restyle the button.
            val newFav = LessonStore.toggleFavorite(lessonId)
            sync()
            Toast.makeText(
                this,
                if (newFav) R.string.class_detail_saved else R.string.class_detail_removed,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    /**
     * getIdentifier returns 0 when this package has no drawable of that name. The name is trimmed
     * first, so surrounding whitespace in the data does not cause a miss.
     */
    private fun iconResOf(name: String?): Int {
        val n = name?.trim().orEmpty()
        val id = resources.getIdentifier(n, "drawable", packageName)
        return if (id != 0) id else R.drawable.ico_lesson_chronic
    }

    companion object {
        const val EXTRA_LESSON_ID = "extra_lesson_id"
    }
}

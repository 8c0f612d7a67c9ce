/*
 * Shows lessons from LessonStore, filtered by a category chip row and an all/favorites tab pair,
 * and opens a detail screen when a card is tapped. Views are looked up once in onViewCreated.
 * After that, every filter click updates selectedCategory or showFavoritesOnly, restyles its
 * controls and calls render, which rebuilds every card from visibleLessons. Favorite state lives
 * only in LessonStore, so cards read it back after each toggle instead of keeping their own flag.
 * onResume re-renders, but only once the view fields have been assigned.
 */
package com.solnotro.carerecord.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.classroom.LessonDetailActivity
import com.solnotro.carerecord.ui.widget.TabPageBackground
import com.solnotro.carerecord.ui.widget.TabPromoCard
import com.solnotro.carerecord.util.LessonStore

/**
 * 课堂
 *
 * 页面结构自上而下：
 *  1) 顶部推广卡片
 *  2) Tab：「全部课堂」「收藏课堂」两个胶囊（互斥，默认全部）
 *  3) 分类横滑 + 当前列表数量
 *  4) 课程卡片列表（封面图标、分类+阅读时间、标题、摘要、收藏按钮）
 *  5) 点卡片 → [LessonDetailActivity] 查看该课详情
 *
 * 数据来自 [LessonStore]（onResume 刷新）；「收藏课堂」仅展示收藏标记课程。
 */
class GuidelinesFragment : Fragment() {

    private lateinit var tabAll: TextView
    private lateinit var tabFav: TextView
    private lateinit var categoryRow: LinearLayout
    private lateinit var resultCount: TextView
    private lateinit var listContainer: LinearLayout
    private lateinit var emptyView: View
    private lateinit var emptyTitle: TextView
    private lateinit var emptyDesc: TextView

    /** null = 全部分类 */
    private var selectedCategory: String? = null

    /**
     * Defaults to false, so the first render shows lessons from every favorite state.
     */
    private var showFavoritesOnly = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TabPageBackground.wrapScrollTab(inflater, container, R.layout.fragment_guidelines, R.drawable.bg_tab_guidelines)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pageRoot = TabPageBackground.tabPageRoot(view)
        if (pageRoot != null) {
            TabPromoCard.attach(
                pageRoot,
                R.drawable.img_tab_promo_guidelines,
                R.string.tab_promo_guidelines_title,
                R.string.tab_promo_guidelines_subtitle
            )
        }

        // When the wrapped page root exists, views are looked up under its second child; otherwise
        // the lookup falls back to the fragment's whole view.
        val scrollContent = pageRoot?.getChildAt(1) ?: view
        tabAll = scrollContent.findViewById(R.id.class_tab_all)
        tabFav = scrollContent.findViewById(R.id.class_tab_fav)
        categoryRow = scrollContent.findViewById(R.id.class_category_row)
        resultCount = scrollContent.findViewById(R.id.class_result_count)
        listContainer = scrollContent.findViewById(R.id.class_list)
        emptyView = scrollContent.findViewById(R.id.class_empty_view)
        emptyTitle = scrollContent.findViewById(R.id.class_empty_title)
        emptyDesc = scrollContent.findViewById(R.id.class_empty_desc)

        // Listeners and chips must exist before the first render. render also reads emptyView and
        // resultCount, so every lookup above has to finish first.
        bindTabs()
        buildCategoryChips()
        render()
    }

    // ---------------- Tab ----------------

    private fun bindTabs() {
        tabAll.setOnClickListener {
            showFavoritesOnly = false
            syncTabStyles()
            render()
        }
        tabFav.setOnClickListener {
            showFavoritesOnly = true
            syncTabStyles()
            render()
        }
    }

    /** 互斥双选：当前启用填充 selected、另一路 unselected */
    private fun syncTabStyles() {
        val selected = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tab_chip_selected_paper)
        val unselected = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tab_chip_unselected_paper)
        // The two tabs always take opposite styles. The active one gets the selected background
        // with white text; the other gets the unselected background with primary-colored text.
        tabAll.background = if (showFavoritesOnly) unselected else selected
        tabAll.setTextColor(ContextCompat.getColor(requireContext(), if (showFavoritesOnly) R.color.primary else R.color.white))
        tabFav.background = if (showFavoritesOnly) selected else unselected
        tabFav.setTextColor(ContextCompat.getColor(requireContext(), if (showFavoritesOnly) R.color.white else R.color.primary))
    }

    // ---------------- 分类 ----------------

    private fun buildCategoryChips() {
        categoryRow.removeAllViews()
        // A synthetic "全部" chip is put first. Clicking it maps back to a null selectedCategory, so
        // it never filters by a real category named that.
        val categories = listOf("全部") + LessonStore.categories()
        for (category in categories) {
            val chip = layoutInflater.inflate(R.layout.item_class_category, categoryRow, false) as TextView
            chip.text = category
            chip.setOnClickListener {
                selectedCategory = if (category == "全部") null else category
                syncCategoryStyles()
                render()
            }
            categoryRow.addView(chip)
        }
        syncCategoryStyles()
    }

    /**
     * Chips are matched to the selection by their visible text, so a chip's label must equal the
     * category string it stands for.
     */
    private fun syncCategoryStyles() {
        for (i in 0 until categoryRow.childCount) {
            val chip = categoryRow.getChildAt(i) as TextView
            val label = chip.text.toString()
            val isSelected = if (label == "全部") selectedCategory == null else selectedCategory == label
            chip.background = ContextCompat.getDrawable(
                requireContext(),
                if (isSelected) R.drawable.bg_class_category_chip_selected else R.drawable.bg_class_category_chip
            )
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (isSelected) R.color.white else R.color.text_gray))
        }
    }

    // ---------------- 列表 ----------------

    /** 按当前分类 + 收藏态过滤 */
    private fun visibleLessons(): List<LessonStore.Lesson> {
        var list = LessonStore.getAll()
        val cat = selectedCategory
        // A null or empty category skips this filter. Any other value keeps only exact matches,
        // for example category "X" keeps lessons whose category is exactly "X".
        if (!cat.isNullOrEmpty()) list = list.filter { it.category == cat }
        // The favorites filter runs after the category filter, so both conditions must hold. With
        // "X" selected on the favorites tab, only favorited lessons in "X" remain.
        if (showFavoritesOnly) list = list.filter { LessonStore.isFavorite(it.id) }
        return list
    }

    private fun render() {
        val lessons = visibleLessons()
        // The list is cleared and rebuilt on every call, so no card's views outlive a render.
        listContainer.removeAllViews()

        // The same empty-state title and description are shown whichever filter produced the empty
        // result.
        if (lessons.isEmpty()) {
            listContainer.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            emptyTitle.setText(R.string.class_fav_empty_title)
            emptyDesc.setText(R.string.class_fav_empty_desc)
        } else {
            listContainer.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            for (lesson in lessons) {
                val card = layoutInflater.inflate(R.layout.item_lesson_card, listContainer, false)
                bindLessonCard(card, lesson)
                listContainer.addView(card)
            }
        }
        // The count is written in both branches. An empty result shows 0 rather than a stale
        // number.
        resultCount.text = getString(R.string.class_result_count, lessons.size)
    }

    private fun bindLessonCard(card: View, lesson: LessonStore.Lesson) {
        card.findViewById<ImageView>(R.id.lesson_cover_icon).setImageResource(iconResOf(lesson.coverIcon))
        card.findViewById<TextView>(R.id.lesson_read_time).text =
            getString(R.string.class_card_minutes_fmt, lesson.readTime)
        card.findViewById<TextView>(R.id.lesson_title).text = lesson.title
        card.findViewById<TextView>(R.id.lesson_category).text = lesson.category
        card.findViewById<TextView>(R.id.lesson_summary).text = lesson.summary

        // The heart icon and the saved mark are both driven only by LessonStore.isFavorite,
        // through syncFavViews.
        val favBtn = card.findViewById<ImageView>(R.id.lesson_fav)
        val favMark = card.findViewById<TextView>(R.id.lesson_fav_mark)
        syncFavViews(lesson, favBtn, favMark)
        favBtn.setOnClickListener {
            // toggleFavorite's return value picks the toast text. The card's views are then
            // re-read from the store.
            val nowFav = LessonStore.toggleFavorite(lesson.id)
            syncFavViews(lesson, favBtn, favMark)
            Toast.makeText(
                requireContext(),
                if (nowFav) R.string.class_detail_saved else R.string.class_detail_removed,
                Toast.LENGTH_SHORT
            ).show()
            // 收藏列表中取消收藏 → 立即刷新列表
            if (showFavoritesOnly && !nowFav) render()
        }

        // 点击卡片 → 课程详情
        card.setOnClickListener {
            // The lesson's id is the only data passed to the detail screen.
            startActivity(
                Intent(requireContext(), LessonDetailActivity::class.java)
                    .putExtra(LessonDetailActivity.EXTRA_LESSON_ID, lesson.id)
            )
        }
    }

    /** 同步某张卡片的收藏爱心（实心/线框）+ 已收藏标记的显隐 */
    private fun syncFavViews(lesson: LessonStore.Lesson, favBtn: ImageView, favMark: TextView) {
        val isFav = LessonStore.isFavorite(lesson.id)
        favBtn.setImageResource(if (isFav) R.drawable.ico_favorite_filled else R.drawable.ico_favorite_line)
        favMark.visibility = if (isFav) View.VISIBLE else View.GONE
    }

    /** Lesson.coverIcon（drawable 资源名）→ 资源 ID；找不到则回退 chronic */
    private fun iconResOf(name: String?): Int {
        // getIdentifier returns 0 for an unknown name. A null name becomes an empty string and
        // also gives 0, so both cases fall back to ico_lesson_chronic. Surrounding whitespace is
        // trimmed before the lookup.
        val resId = resources.getIdentifier(name?.trim() ?: "", "drawable", requireContext().packageName)
        return if (resId != 0) resId else R.drawable.ico_lesson_chronic
    }

    /** 页面重新可见时刷新列表 */
    override fun onResume() {
        super.onResume()
        // The guard avoids reading lateinit views before onViewCreated has set them. When it
        // passes, favorite or lesson changes made in LessonStore while the page was hidden show up
        // on return.
        if (::listContainer.isInitialized) render()
    }
}

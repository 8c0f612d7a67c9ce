/*
 * The launcher screen: a fragment container above a five-tab bottom bar. Each tab's fragment is
 * added on its first selection and afterwards only shown or hidden, so the fragments keep their
 * state and refresh in onHiddenChanged. The other tabs reach the Medication, Schedule and
 * Guidelines tabs through the navigateTo* calls.
 */
package com.solnotro.carerecord.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.widget.BottomNavTabView
import com.solnotro.carerecord.ui.widget.TabBarUi

/**
 * 主页：首页 / 用药 / 陪护 / 课堂 / 我的 五个底部 tab。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var tabs: List<BottomNavTabView>

    private val tabIds = listOf(R.id.tab_home, R.id.tab_medication, R.id.tab_schedule, R.id.tab_guidelines, R.id.tab_mine)
    private val tabIcons = listOf(R.drawable.ic_tab_home, R.drawable.ic_tab_medication, R.drawable.ic_tab_schedule,
            R.drawable.ic_tab_guidelines, R.drawable.ic_tab_mine)
    private val tabLabels = listOf(R.string.tab_home, R.string.tab_medication, R.string.tab_schedule,
            R.string.tab_guidelines, R.string.tab_mine)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TabBarUi.applyMainWindow(this)
        setContentView(R.layout.activity_main)

        tabs = tabIds.map { findViewById(it) }
        tabs.forEachIndexed { index, tab ->
            tab.bind(tabIcons[index], getString(tabLabels[index]))
            tab.setOnClickListener { selectTab(index) }
        }
        selectTab(savedInstanceState?.getInt(KEY_TAB) ?: TAB_HOME)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, tabs.indexOfFirst { it.isSelected })
    }

    fun navigateToMedication() = selectTab(TAB_MEDICATION)

    fun navigateToSchedule() = selectTab(TAB_SCHEDULE)

    fun navigateToClass() = selectTab(TAB_GUIDELINES)

    /** 显示第 index 个 tab 的 fragment（首次选中时创建），隐藏其余。 */
    private fun selectTab(index: Int) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        tabIds.indices.forEach { i ->
            val existing = fm.findFragmentByTag(tagOf(i))
            when {
                i != index -> existing?.let { tx.hide(it) }
                existing == null -> tx.add(R.id.fragment_container, createTab(i), tagOf(i))
                else -> tx.show(existing)
            }
        }
        tx.commitNow()
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
    }

    private fun createTab(index: Int): Fragment = when (index) {
        TAB_HOME -> HomeFragment()
        TAB_MEDICATION -> MedicationFragment()
        TAB_SCHEDULE -> ScheduleFragment()
        TAB_GUIDELINES -> GuidelinesFragment()
        else -> MineFragment()
    }

    private fun tagOf(index: Int) = "main_tab_$index"

    private companion object {
        const val KEY_TAB = "main_tab"
        const val TAB_HOME = 0
        const val TAB_MEDICATION = 1
        const val TAB_SCHEDULE = 2
        const val TAB_GUIDELINES = 3
    }
}

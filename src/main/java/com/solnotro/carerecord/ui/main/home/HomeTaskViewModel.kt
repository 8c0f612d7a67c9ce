/*
 * Keeps today's eight home tasks, each a string and an icon resource, in LiveData and counts how
 * many are checked. The list lives only in this ViewModel and starts from buildInitialTasks.
 */
package com.solnotro.carerecord.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solnotro.carerecord.R

/**
 * HomeTaskViewModel
 * 负责：首页今日的 8 条任务列表管理 + 完成计数。
 */
class HomeTaskViewModel : ViewModel() {

    private val _tasks = MutableLiveData<List<TaskBean>>(buildInitialTasks())
    val tasks: LiveData<List<TaskBean>> = _tasks

    /**
     * Counts are read from the current list; for example, 3 checked out of 8 gives 3 and 8. An
     * unset value counts as empty.
     */
    fun getCheckedCount(): Int = _tasks.value.orEmpty().count { it.isChecked }

    fun getTotalCount(): Int = _tasks.value.orEmpty().size

    fun toggleTask(position: Int) {
        val current = _tasks.value.orEmpty().toMutableList()
        if (position in current.indices) {
            // The item is replaced with a copy inside a new list, so observers receive a different
            // list instance; positions outside the list's indices are ignored without any change.
            current[position] = current[position].copy(isChecked = !current[position].isChecked)
            _tasks.value = current
        }
    }

    private fun buildInitialTasks(): List<TaskBean> = listOf(
        TaskBean(R.string.today_task_1, R.drawable.ic_task_edit),
        TaskBean(R.string.today_task_2, R.drawable.ic_task_running),
        TaskBean(R.string.today_task_3, R.drawable.ic_task_alarm),
        TaskBean(R.string.today_task_4, R.drawable.ic_task_people),
        TaskBean(R.string.today_task_5, R.drawable.ic_task_drop),
        TaskBean(R.string.today_task_6, R.drawable.ic_task_shield),
        TaskBean(R.string.today_task_7, R.drawable.ic_task_chat),
        TaskBean(R.string.today_task_8, R.drawable.ic_task_inbox)
    )
}

/*
 * Home's task list component: TaskAdapter draws HomeTaskViewModel's eight tasks from item_task,
 * and a tap toggles the task through the ViewModel and redraws the row as checked.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskAdapterTest {

    @Test
    fun tappingATaskChecksItAndRedrawsTheRow() {
        // A bare AppCompatActivity hosts the list, so the adapter and the ViewModel are exercised
        // without Home's own screen.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val viewModel = HomeTaskViewModel()
        // The click callback passes only the position on to toggleTask and ignores its second
        // argument.
        val adapter = TaskAdapter { position, _ -> viewModel.toggleTask(position) }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list)
        // The observer hands each task list to submitList. Idling the main looper lets the first
        // list arrive, which gives eight items.
        viewModel.tasks.observe(activity) { adapter.submitList(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(8, adapter.itemCount)

        // The submitted list can settle after the tap rather than at once. The loop therefore
        // keeps idling the main looper until item 1 reads as checked or five seconds pass. The
        // final idle flushes the row's rebind.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val deadline = System.currentTimeMillis() + 5_000
        while (adapter.currentList[1].isChecked.not() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one checked task shows that the tap toggled row 1 alone.
        assertEquals(1, viewModel.getCheckedCount())
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.checkbox_check).visibility)
        // The redrawn row at position 1 keeps the today_task_2 title, so toggling changes the
        // check mark and not the text.
        assertEquals(activity.getString(R.string.today_task_2),
                row.findViewById<android.widget.TextView>(R.id.task_title).text.toString())
    }
}

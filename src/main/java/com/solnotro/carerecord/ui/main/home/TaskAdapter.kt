/*
 * Shows a list of checkable tasks in a RecyclerView, inflating item_task rows and drawing each
 * TaskBean's title, icon and checked state. The adapter never changes a task itself. Tapping a row
 * or its checkbox area passes the adapter position and the bound TaskBean to onTaskToggle. The new
 * state appears only after a changed list is submitted. DIFF matches rows by title resource and
 * redraws them when any field differs.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R

class TaskAdapter(
    private val onTaskToggle: (Int, TaskBean) -> Unit
) : ListAdapter<TaskBean, TaskAdapter.TaskViewHolder>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<TaskBean>() {
            override fun areItemsTheSame(oldItem: TaskBean, newItem: TaskBean): Boolean {
                // titleRes serves as the identity key, so two tasks that share a title resource
                // are treated as the same row.
                return oldItem.titleRes == newItem.titleRes
            }
            override fun areContentsTheSame(oldItem: TaskBean, newItem: TaskBean): Boolean {
                // Uses data-class equality, so flipping isChecked alone counts as a content change
                // and rebinds the row.
                return oldItem == newItem
            }
        }
    }

    class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkboxContainer: FrameLayout = itemView.findViewById(R.id.checkbox_container)
        private val checkboxCheck: ImageView = itemView.findViewById(R.id.checkbox_check)
        private val iconView: ImageView = itemView.findViewById(R.id.task_icon)
        private val titleView: TextView = itemView.findViewById(R.id.task_title)

        init {
            // 禁用checkbox容器的点击与焦点
            checkboxContainer.isClickable = false
            checkboxContainer.isFocusable = false
        }

        fun bind(task: TaskBean) {
            titleView.setText(task.titleRes)
            iconView.setImageResource(task.iconRes)

            // Both branches set background, check visibility and alpha because holders are
            // recycled. A row that was checked must be fully reset when it later shows an
            // unchecked task.
            if (task.isChecked) {
                checkboxContainer.setBackgroundResource(R.drawable.bg_checkbox_checked)
                checkboxCheck.visibility = View.VISIBLE
                // Checked tasks dim their title and icon to 0.55 alpha. Unchecked ones go back to
                // 1.0.
                titleView.alpha = 0.55f
                iconView.alpha = 0.55f
            } else {
                checkboxContainer.setBackgroundResource(R.drawable.bg_checkbox_unchecked)
                checkboxCheck.visibility = View.GONE
                titleView.alpha = 1.0f
                iconView.alpha = 1.0f
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false)
        return TaskViewHolder(view)
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
        // The position and item are captured at bind time, and each bind replaces the listener. A
        // click therefore reports the values from the latest bind of this holder.
        holder.itemView.setOnClickListener {
            onTaskToggle(position, item)
        }
        // The container gets the same callback as the whole row, so tapping either one toggles the
        // task.
        holder.itemView.findViewById<View?>(R.id.checkbox_container)?.setOnClickListener {
            onTaskToggle(position, item)
        }
    }
}

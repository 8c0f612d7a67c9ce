/*
 * Renders stored blood-pressure and glucose readings (VitalsStore.VitalItem) as item_vital_record
 * rows. Each row shows a value formatted by type, a badge colour, the creation time and an
 * optional note. Deletion is not done here: the delete icon hands the row's item to onDelete. The
 * row disappears only when a new list is submitted. DIFF identifies rows by id.
 */
package com.solnotro.carerecord.ui.main.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 体征记录列表：展示血压/血糖记录，支持点击删除
 */
class VitalRecordAdapter(
    private val onDelete: (VitalsStore.VitalItem) -> Unit
) : ListAdapter<VitalsStore.VitalItem, VitalRecordAdapter.VH>(DIFF) {

    companion object {
        /**
         * One shared formatter renders createdAt with the pattern month-day hour:minute. The
         * default locale is read once, when the class loads.
         */
        private val TIME_FORMAT = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

        private val DIFF = object : DiffUtil.ItemCallback<VitalsStore.VitalItem>() {
            override fun areItemsTheSame(oldItem: VitalsStore.VitalItem, newItem: VitalsStore.VitalItem) =
                oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: VitalsStore.VitalItem, newItem: VitalsStore.VitalItem) =
                oldItem == newItem
        }
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconContainer: FrameLayout = itemView.findViewById(R.id.item_icon_container)
        val icon: ImageView = itemView.findViewById(R.id.item_icon)
        val value: TextView = itemView.findViewById(R.id.item_value)
        val time: TextView = itemView.findViewById(R.id.item_time)
        val note: TextView = itemView.findViewById(R.id.item_note)
        val deleteBtn: ImageView = itemView.findViewById(R.id.item_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vital_record, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val ctx = holder.itemView.context

        // ---- 图标 & 数值 ----
        when (item.type) {
            VitalsStore.TYPE_BP -> {
                // A missing half shows as "--". For example, systolic 120 with a null diastolic
                // gives "120 / -- mmHg".
                val sys = item.systolic?.toString() ?: "--"
                val dia = item.diastolic?.toString() ?: "--"
                holder.value.text = "$sys / $dia mmHg"
                // Blood pressure gets the red badge and glucose the orange one. Any other type
                // string shows only "--" as its value.
                holder.iconContainer.setBackgroundColor(ContextCompat.getColor(ctx, R.color.badge_red))
            }
            VitalsStore.TYPE_GLUCOSE -> {
                // Glucose is rounded to one decimal in the default locale, so 5.63 becomes "5.6
                // mmol/L". A null reading gives "-- mmol/L".
                val glu = item.glucose?.let { String.format("%.1f", it) } ?: "--"
                holder.value.text = "$glu mmol/L"
                holder.iconContainer.setBackgroundColor(ContextCompat.getColor(ctx, R.color.mine_icon_orange))
            }
            else -> holder.value.text = "--"
        }

        // ---- 时间 ----
        holder.time.text = TIME_FORMAT.format(Date(item.createdAt))

        // ---- 备注 ----
        if (item.note.isBlank()) {
            // A note that is empty or only whitespace hides the note view. Visibility is set in
            // both branches because recycled rows may still show an earlier note.
            holder.note.visibility = View.GONE
        } else {
            holder.note.visibility = View.VISIBLE
            holder.note.text = item.note
        }

        // ---- 删除按钮 ----
        holder.deleteBtn.setOnClickListener {
            // The item captured at bind time is passed on, so the callback gets the whole record
            // rather than a position.
            onDelete(item)
        }
    }
}

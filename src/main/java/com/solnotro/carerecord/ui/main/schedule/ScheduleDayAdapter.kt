/*
 * Shows DayItem cards in a RecyclerView through ListAdapter, which diffs each submitted list using
 * DIFF. Each card shows the date, a today badge and a status. Tapping a card passes that day to
 * the constructor's onClick.
 */
package com.solnotro.carerecord.ui.main.schedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R

/**
 * 排班 RecyclerView 适配器：每项一天，点击时回调 onClick。
 */
class ScheduleDayAdapter(
    private val onClick: (DayItem) -> Unit
) : ListAdapter<DayItem, ScheduleDayAdapter.VH>(DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_schedule_day, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<DayItem>() {
            override fun areItemsTheSame(old: DayItem, item: DayItem) =
                old.dateLabel == item.dateLabel
            override fun areContentsTheSame(old: DayItem, item: DayItem) =
                old == item
        }
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val date: TextView = itemView.findViewById(R.id.day_card_date)
        private val todayBadge: TextView = itemView.findViewById(R.id.day_card_today_badge)
        private val status: TextView = itemView.findViewById(R.id.day_card_status)

        fun bind(item: DayItem) {
            date.text = item.dateLabel
            // Both branches are set so a recycled holder never keeps a stale badge. GONE removes
            // the badge from layout.
            todayBadge.visibility = if (item.isToday) View.VISIBLE else View.GONE
            status.text = item.statusLabel
            // The listener is replaced on every bind so a recycled view reports the item it now
            // shows.
            itemView.setOnClickListener { onClick(item) }
        }
    }
}

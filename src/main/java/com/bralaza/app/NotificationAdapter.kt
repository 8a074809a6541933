package com.bralaza.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lists the inbox: title, message, time, and a dot on unread items; a tap goes to onClick. */
class NotificationAdapter(
    private val items: List<NotificationItem>,
    private val onClick: (NotificationItem) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle   : TextView = itemView.findViewById(R.id.tvNotifTitle)
        val tvMessage : TextView = itemView.findViewById(R.id.tvNotifMessage)
        val tvTime    : TextView = itemView.findViewById(R.id.tvNotifTime)
        val unreadDot : View     = itemView.findViewById(R.id.unreadDot)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvTitle.text   = item.title
        holder.tvMessage.text = item.message
        // Pattern: two-digit day, short month name, then 12-hour time with an AM/PM marker. It
        // uses the default locale, which LocaleHelper sets from the chosen language.
        holder.tvTime.text    = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(Date(item.timestamp))
        // INVISIBLE keeps the dot's space, so read and unread rows line up.
        holder.unreadDot.visibility = if (item.read) View.INVISIBLE else View.VISIBLE
        // The listener is set on every bind, so a recycled row passes the item it now shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

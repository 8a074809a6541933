/*
 * Binds a list of ChatConversation items to item_chat_conversation rows and passes row taps to the
 * supplied callback. Each row shows an avatar initial, name, last-message preview, relative time,
 * unread badge and support badge. The adapter keeps a reference to the list it is given rather
 * than a copy. The owner must therefore change that list in place and then call a notify method
 * before new data appears.
 */
package com.bralaza.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatConversationAdapter(
    private val conversations: List<ChatConversation>,
    private val onClick: (ChatConversation) -> Unit
) : RecyclerView.Adapter<ChatConversationAdapter.ViewHolder>() {

    /**
     * Looks up every child view once, when the holder is created, so that binding a recycled row
     * does not repeat findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAvatarInitial: TextView = itemView.findViewById(R.id.tvAvatarInitial)
        val tvConvoName: TextView = itemView.findViewById(R.id.tvConvoName)
        val tvLastMessage: TextView = itemView.findViewById(R.id.tvLastMessage)
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        val badgeContainer: FrameLayout = itemView.findViewById(R.id.badgeContainer)
        val tvUnreadCount: TextView = itemView.findViewById(R.id.tvUnreadCount)
        val tvTypeBadge: TextView = itemView.findViewById(R.id.tvTypeBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat_conversation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val convo = conversations[position]
        val ctx = holder.itemView.context

        // Avatar initial
        val initial = if (convo.otherName.isNotEmpty()) {
            // Uses only the first character, so "maria" shows "M"; an empty name shows "?".
            convo.otherName.first().toString().uppercase()
        } else "?"
        holder.tvAvatarInitial.text = initial

        // Name
        holder.tvConvoName.text = convo.otherName.ifEmpty { "Unknown" }

        // Last message
        holder.tvLastMessage.text = convo.lastMessage.ifEmpty { ctx.getString(R.string.chat_tap_to_chat) }

        // Time
        holder.tvTime.text = if (convo.lastTimestamp > 0) formatTime(convo.lastTimestamp) else ""

        // Unread badge
        if (convo.unreadCount > 0) {
            // Both branches set visibility because holders are recycled; without the GONE branch,
            // a row reused from an unread conversation would keep its badge.
            holder.badgeContainer.visibility = View.VISIBLE
            // Caps the displayed count, so 12 shows "9+" and 3 shows "3".
            holder.tvUnreadCount.text = if (convo.unreadCount > 9) "9+" else convo.unreadCount.toString()
        } else {
            holder.badgeContainer.visibility = View.GONE
        }

        // Admin badge
        if (convo.type == "admin") {
            holder.tvTypeBadge.visibility = View.VISIBLE
            holder.tvTypeBadge.text = ctx.getString(R.string.chat_type_support)
            holder.tvTypeBadge.setTextColor(ContextCompat.getColor(ctx, R.color.scn_info))
            holder.tvTypeBadge.setBackgroundColor(ContextCompat.getColor(ctx, R.color.scn_info_light))
        } else {
            // Hidden for every type other than "admin", which also clears any badge left over from
            // a recycled admin row.
            holder.tvTypeBadge.visibility = View.GONE
        }

        // The listener captures this position's conversation, and each rebind replaces it.
        holder.itemView.setOnClickListener { onClick(convo) }
    }

    override fun getItemCount() = conversations.size

    /**
     * Picks a format by age in milliseconds: under a minute gives "now", and under an hour gives
     * whole minutes (150000 ms gives "2m"). Under a day gives the clock time, under a week the
     * short weekday, and anything older gives day and month. A timestamp in the future gives a
     * negative diff and so also shows "now".
     */
    private fun formatTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp
        return when {
            diff < 60_000 -> "now"
            diff < 3_600_000 -> "${diff / 60_000}m"
            diff < 86_400_000 -> SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(timestamp))
            diff < 604_800_000 -> SimpleDateFormat("EEE", Locale.getDefault()).format(Date(timestamp))
            else -> SimpleDateFormat("dd MMM", Locale.getDefault()).format(Date(timestamp))
        }
    }
}

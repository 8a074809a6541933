/*
 * Shows a list of ChatMessage objects in a RecyclerView as two kinds of bubble. A message whose
 * sender equals currentUid uses the sent layout, and every other message uses the received layout.
 * getItemViewType picks the kind, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills in the text and a formatted time. Received bubbles also get a sender
 * label when the sender differs from the message before it. The adapter reads the caller's list by
 * index, so the caller must notify it after changing that list.
 */
package com.bralaza.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatMessageAdapter(
    private val messages: List<ChatMessage>,
    private val currentUid: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_SENT     = 0
        private const val TYPE_RECEIVED = 1
    }

    // ── View holders ──────────────────────────────────────────────────────

    class SentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvText : TextView  = itemView.findViewById(R.id.tvMessageText)
        val tvTime : TextView  = itemView.findViewById(R.id.tvTimestamp)
    }

    class ReceivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvText       : TextView = itemView.findViewById(R.id.tvMessageText)
        val tvTime       : TextView = itemView.findViewById(R.id.tvTimestamp)
        val tvSenderName : TextView = itemView.findViewById(R.id.tvSenderName)
    }

    // ── Adapter overrides ─────────────────────────────────────────────────

    override fun getItemCount() = messages.size

    /**
     * The kind is decided per position by an exact UID comparison, so a message from the current
     * user always lands in the sent layout.
     */
    override fun getItemViewType(position: Int): Int =
        if (messages[position].sender == currentUid) TYPE_SENT else TYPE_RECEIVED

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_SENT) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_message_sent, parent, false)
            SentViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_message_received, parent, false)
            ReceivedViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg  = messages[position]
        val time = formatTime(msg.timestamp)

        // The holder's class always matches the viewType returned for this position, so exactly
        // one branch runs.
        when (holder) {
            is SentViewHolder -> {
                holder.tvText.text = msg.text
                holder.tvTime.text = time
            }
            is ReceivedViewHolder -> {
                holder.tvText.text = msg.text
                holder.tvTime.text = time
                // Show sender name only when it changes from the previous message,
                // avoiding redundant labels on consecutive bubbles from the same sender.
                val showName = position == 0 ||
                               messages[position - 1].sender != msg.sender
                // The GONE branch matters because holders are recycled, and a reused holder would
                // otherwise keep an old name. A blank senderName hides the label even where the
                // sender changes.
                if (showName && msg.senderName.isNotEmpty()) {
                    holder.tvSenderName.visibility = View.VISIBLE
                    holder.tvSenderName.text       = msg.senderName
                } else {
                    holder.tvSenderName.visibility = View.GONE
                }
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun formatTime(timestamp: Long): String {
        // This is a rolling 24-hour window, not a calendar day. A message from 23 hours ago shows
        // only its time, even if it was sent yesterday, and one from 86,400,001 ms ago also shows
        // the date. A timestamp in the future gives a negative difference, so it also counts as
        // recent.
        val today = System.currentTimeMillis() - timestamp < 24 * 60 * 60 * 1000L
        // "hh" is a 12-hour clock with an AM/PM marker, so the date is the only extra part in the
        // older format.
        val fmt   = if (today) SimpleDateFormat("hh:mm a",       Locale.getDefault())
                    else       SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
        return fmt.format(Date(timestamp))
    }
}

/*
 * Shows a customer's ShopRequest entries in a RecyclerView, with one item_request card each.
 * onBindViewHolder fills in the shop name, avatar letter, total, date, item lines and note. It
 * also shows a pickup countdown for accepted requests and applies colours chosen by status. Button
 * taps are not handled here: they call the constructor callbacks with the bound request, and a
 * null onItemClick makes a card tap do nothing. Each optional row's visibility is set on both
 * branches, so a recycled card keeps nothing from the previous request.
 */
package com.bralaza.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CustomerRequestAdapter(
    private val requestList: List<ShopRequest>,
    val onCancelClick: (ShopRequest) -> Unit,
    val onReorderClick: (ShopRequest) -> Unit,
    val onItemClick: ((ShopRequest) -> Unit)? = null
) : RecyclerView.Adapter<CustomerRequestAdapter.ViewHolder>() {

    /**
     * Looks up every child view once per inflated card, so binding only assigns values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvShopName:      TextView    = view.findViewById(R.id.tvMainTitle)
        val tvShopAvatar:    TextView    = view.findViewById(R.id.tvShopAvatar)
        val tvStatus:        TextView    = view.findViewById(R.id.tvStatus)
        val tvTotal:         TextView    = view.findViewById(R.id.tvTotalAmount)
        val tvDate:          TextView    = view.findViewById(R.id.tvSubDetail)
        val tvItemsList:     TextView    = view.findViewById(R.id.tvItemsList)
        val llItemsContainer: LinearLayout = view.findViewById(R.id.llItemsContainer)
        val llNoteRow:       LinearLayout = view.findViewById(R.id.llNoteRow)
        val tvCustomerNote:  TextView    = view.findViewById(R.id.tvCustomerNote)
        val llExpiryRow:     LinearLayout = view.findViewById(R.id.llExpiryRow)
        val tvExpiryTimer:   TextView    = view.findViewById(R.id.tvExpiryTimer)
        val viewStatusBar:   View        = view.findViewById(R.id.viewStatusBar)
        val btnCancel:       MaterialButton = view.findViewById(R.id.btnCancel)
        val btnReorder:      MaterialButton = view.findViewById(R.id.btnReorder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_request, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val request = requestList[position]
        val context = holder.itemView.context

        holder.tvShopName.text  = request.shopName
        // A total of 125.5 shows as "₹125.50". The format follows the default locale, so the
        // decimal separator can differ.
        holder.tvTotal.text     = "₹%.2f".format(request.total)

        // An empty shop name gives "?", and "bralaza" gives "B".
        val letter = request.shopName.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        holder.tvShopAvatar.text = letter

        val dateStr = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
            .format(Date(request.timestamp))
        holder.tvDate.text = dateStr

        if (request.items.isNotEmpty()) {
            // Each item goes on its own line. The line amount is price times qty, so a price of
            // 40.0 with qty 2 adds "₹80.00". The quantity text comes from UnitHelper.cartQtyLabel
            // with the item's qty and unit.
            holder.tvItemsList.text = request.items.joinToString("\n") { item ->
                "• ${item.productName} ×${UnitHelper.cartQtyLabel(item.qty, item.unit)}" +
                        "  ₹%.2f".format(item.price * item.qty)
            }
            holder.tvItemsList.visibility      = View.VISIBLE
            holder.llItemsContainer.visibility = View.VISIBLE
        } else {
            holder.tvItemsList.visibility      = View.GONE
            holder.llItemsContainer.visibility = View.GONE
        }

        if (request.customerNote.isNotBlank()) {
            holder.tvCustomerNote.text     = request.customerNote
            holder.llNoteRow.visibility    = View.VISIBLE
        } else {
            holder.llNoteRow.visibility    = View.GONE
        }

        // The countdown appears only when validUntil is set above zero and the status reads
        // ACCEPTED in any letter case.
        if (request.validUntil > 0L && request.status.uppercase() == "ACCEPTED") {
            val remaining = request.validUntil - System.currentTimeMillis()
            if (remaining > 0) {
                // Integer division truncates. For example, 5,430,000 ms left gives 1 hour, and
                // 1,830,000 / 60,000 gives 30 minutes. Under 3,600,000 ms the text turns to the
                // error colour. The time left is computed only at bind time, so it changes only
                // when the card is bound again.
                val hours   = remaining / 3_600_000
                val minutes = (remaining % 3_600_000) / 60_000
                holder.tvExpiryTimer.text = context.getString(R.string.expiry_pickup_within, hours, minutes)
                holder.tvExpiryTimer.setTextColor(ContextCompat.getColor(
                    context,
                    if (remaining < 3_600_000) R.color.scn_error else R.color.scn_timer_normal
                ))
                holder.llExpiryRow.visibility = View.VISIBLE
            } else {
                holder.tvExpiryTimer.text = context.getString(R.string.expiry_hold_expired)
                holder.tvExpiryTimer.setTextColor(ContextCompat.getColor(context, R.color.scn_error))
                holder.llExpiryRow.visibility = View.VISIBLE
            }
        } else {
            holder.llExpiryRow.visibility = View.GONE
        }

        holder.tvStatus.text = request.status

        // The status is matched exactly. Any other value, including ACCEPTED or a lower-case
        // status, falls to the accepted style. barColor is reused below to tint the avatar.
        val (bgRes, textColor, barColor) = when (request.status) {
            "PENDING"   -> Triple(R.drawable.bg_status_pending,   ContextCompat.getColor(context, R.color.scn_status_pending),    ContextCompat.getColor(context, R.color.scn_warning))
            "COMPLETED" -> Triple(R.drawable.bg_status_completed, ContextCompat.getColor(context, R.color.scn_success),           ContextCompat.getColor(context, R.color.scn_success))
            "CANCELLED" -> Triple(R.drawable.bg_status_cancelled, ContextCompat.getColor(context, R.color.scn_primary_dark), ContextCompat.getColor(context, R.color.scn_status_cancelled_text))
            "EXPIRED"   -> Triple(R.drawable.bg_status_cancelled, ContextCompat.getColor(context, R.color.scn_status_expired),     ContextCompat.getColor(context, R.color.scn_status_expired))
            else        -> Triple(R.drawable.bg_status_accepted,  ContextCompat.getColor(context, R.color.scn_info),              ContextCompat.getColor(context, R.color.scn_info))
        }
        holder.tvStatus.setBackgroundResource(bgRes)
        holder.tvStatus.setTextColor(textColor)
        holder.viewStatusBar.setBackgroundColor(barColor)

        holder.tvShopAvatar.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        val avatarBg = ContextCompat.getDrawable(context, R.drawable.bg_avatar_circle)
        // If the drawable can't be loaded, the avatar ends up with a null background.
        avatarBg?.setTint(barColor)
        holder.tvShopAvatar.background = avatarBg

        // Only an exact "PENDING" status shows Cancel. The listener is set on every bind, so it
        // always captures the request now shown in this card.
        holder.btnCancel.visibility = if (request.status == "PENDING") View.VISIBLE else View.GONE
        holder.btnCancel.setOnClickListener { onCancelClick(request) }

        // Reorder needs a COMPLETED or CANCELLED status and at least one item, so EXPIRED requests
        // never offer it.
        holder.btnReorder.visibility =
            if (request.status in listOf("COMPLETED", "CANCELLED") && request.items.isNotEmpty())
                View.VISIBLE else View.GONE
        holder.btnReorder.setOnClickListener { onReorderClick(request) }

        // The listener is always attached, and it invokes onItemClick only when that callback is
        // non-null.
        holder.itemView.setOnClickListener { onItemClick?.invoke(request) }
    }

    override fun getItemCount() = requestList.size
}

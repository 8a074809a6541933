/*
 * Shows a list of ShopRequest orders in a RecyclerView, one card per request, inflated from the
 * item_request layout. Each bind fills in the title, date, cart lines, total, note and reservation
 * code, status colours and an optional pickup countdown. Taps on the card or its button go to the
 * onClick callback. The countdown is the only state a holder keeps between binds, and both bind
 * and onViewRecycled cancel it, so a reused card never keeps ticking for an earlier request.
 * updateList swaps the whole backing list and redraws every row.
 */
package com.bralaza.app

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

/**
 * items is replaced as a whole by updateList, and onClick receives the same ShopRequest that was
 * bound to the tapped row.
 */
class RequestAdapter(private var items: List<ShopRequest>, private val onClick: (ShopRequest) -> Unit) : 
    RecyclerView.Adapter<RequestAdapter.RequestVH>() {

    inner class RequestVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvMainTitle: TextView = itemView.findViewById(R.id.tvMainTitle)
        private val tvShopAvatar: TextView = itemView.findViewById(R.id.tvShopAvatar)
        private val tvSubDetail: TextView = itemView.findViewById(R.id.tvSubDetail)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        private val tvItemsList: TextView = itemView.findViewById(R.id.tvItemsList)
        private val llItemsContainer: LinearLayout = itemView.findViewById(R.id.llItemsContainer)
        private val tvTotalAmount: TextView = itemView.findViewById(R.id.tvTotalAmount)
        private val viewStatusBar: View = itemView.findViewById(R.id.viewStatusBar)
        private val btnManage: MaterialButton = itemView.findViewById(R.id.btnManage)

        private val llNoteRow: LinearLayout     = itemView.findViewById(R.id.llNoteRow)
        private val tvCustomerNote: TextView    = itemView.findViewById(R.id.tvCustomerNote)
        private val llExpiryRow: LinearLayout   = itemView.findViewById(R.id.llExpiryRow)
        private val tvExpiryTimer: TextView  = itemView.findViewById(R.id.tvExpiryTimer)

        /**
         * Holds the timer started by the latest bind, or null when that request shows no running
         * countdown, so the next bind or a recycle can stop it.
         */
        var countdownTimer: CountDownTimer? = null

        /**
         * A holder is reused for requests with different data, so every view that some branch
         * hides is set back to visible or gone on each pass.
         */
        fun bind(req: ShopRequest) {
            btnManage.visibility = View.VISIBLE
            // The title falls back to the order id, and to the adapter position when there is no
            // order id as well, for example "Order #3".
            val shopName = req.shopName ?: ("Order #" + (req.orderId ?: adapterPosition))
            tvMainTitle.text = shopName

            // Set shop avatar letter
            tvShopAvatar.text = shopName.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

            // A new formatter is built on each bind; it renders the millisecond timestamp with the
            // device locale's month names and a 12-hour clock with AM/PM.
            val sdf = java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.getDefault())
            tvSubDetail.text = sdf.format(java.util.Date(req.timestamp))

            if (req.items.isNotEmpty()) {
                tvItemsList.text = req.items.joinToString("\n") { formatCartLine(it) }
                tvItemsList.visibility = View.VISIBLE
                llItemsContainer.visibility = View.VISIBLE
            } else {
                tvItemsList.visibility = View.GONE
                llItemsContainer.visibility = View.GONE
            }

            // The total is shown with two decimals, so 149.5 becomes ₹149.50.
            tvTotalAmount.text = "₹%.2f".format(req.total)

            // Trimming and uppercasing let the comparisons below ignore case and stray spaces, so
            // " accepted" matches "ACCEPTED".
            val status = (req.status ?: "PENDING").trim().uppercase()

            val note = req.customerNote

            // The pickup code is shown only when it is non-empty and the request is accepted or
            // ready; in any other case this is an empty string.
            val codeDisplay = if (req.reservationCode.isNotEmpty() &&
                status in listOf("ACCEPTED", "READY FOR PICKUP", "READY")
            ) {
                "🔑 " + itemView.context.getString(R.string.owner_code_show_label, req.reservationCode)
            } else ""

            // The note and the code share one row, and each is dropped when blank; a note with no
            // code gives a single line, and with neither, the row is hidden below.
            val noteLines = listOfNotNull(
                note?.takeIf { it.isNotBlank() },
                codeDisplay.takeIf { it.isNotEmpty() }
            ).joinToString("\n")

            if (noteLines.isNotEmpty()) {
                tvCustomerNote.text = noteLines
                llNoteRow.visibility = View.VISIBLE
            } else {
                llNoteRow.visibility = View.GONE
            }

            // Stops any timer left from the request previously bound to this holder before a new
            // one may start.
            countdownTimer?.cancel()
            countdownTimer = null

            // The countdown applies only to ACCEPTED requests with a positive validUntil, and the
            // remaining time is measured against the device clock.
            if (req.validUntil > 0L && status == "ACCEPTED") {
                val remaining = req.validUntil - System.currentTimeMillis()
                if (remaining > 0L) {
                    llExpiryRow.visibility = View.VISIBLE
                    countdownTimer = object : CountDownTimer(remaining, 1000L) {
                        override fun onTick(millisLeft: Long) {
                            // For 5,400,000 ms left, h is 1 and m is 30; once under 3,600,000 ms,
                            // the text switches to the error colour.
                            val h = millisLeft / 3_600_000
                            val m = (millisLeft % 3_600_000) / 60_000
                            tvExpiryTimer.text = itemView.context.getString(R.string.expiry_pickup_within, h, m)
                            val col = if (millisLeft < 3_600_000)
                                ContextCompat.getColor(itemView.context, R.color.scn_error)
                            else
                                ContextCompat.getColor(itemView.context, R.color.scn_timer_normal)
                            tvExpiryTimer.setTextColor(col)
                        }
                        override fun onFinish() {
                            tvExpiryTimer.text = itemView.context.getString(R.string.expiry_hold_expired)
                            tvExpiryTimer.setTextColor(
                                ContextCompat.getColor(itemView.context, R.color.scn_error)
                            )
                        }
                    }.start()
                } else {
                    // validUntil has already passed, so the expired text is shown at once and no
                    // timer starts.
                    tvExpiryTimer.text = itemView.context.getString(R.string.expiry_hold_expired)
                    tvExpiryTimer.setTextColor(
                        ContextCompat.getColor(itemView.context, R.color.scn_error)
                    )
                    llExpiryRow.visibility = View.VISIBLE
                }
            } else {
                llExpiryRow.visibility = View.GONE
            }
            
            // Status chip styling
            tvStatus.text = status

            // Picks the chip background, chip text colour and stripe colour; any status not
            // listed, such as ACCEPTED or READY, gets the info style.
            val (bgDrawable, textColor, stripColor) = when (status) {
                "PENDING" -> Triple(
                    R.drawable.bg_status_pending,
                    ContextCompat.getColor(itemView.context, R.color.scn_status_pending),
                    ContextCompat.getColor(itemView.context, R.color.scn_warning)
                )
                "COMPLETED" -> Triple(
                    R.drawable.bg_status_completed,
                    ContextCompat.getColor(itemView.context, R.color.scn_success),
                    ContextCompat.getColor(itemView.context, R.color.scn_success)
                )
                "CANCELLED", "REJECTED" -> Triple(
                    R.drawable.bg_status_cancelled,
                    ContextCompat.getColor(itemView.context, R.color.scn_primary_dark),
                    ContextCompat.getColor(itemView.context, R.color.scn_status_cancelled_text)
                )
                "EXPIRED" -> Triple(
                    R.drawable.bg_status_cancelled,
                    ContextCompat.getColor(itemView.context, R.color.scn_status_expired),
                    ContextCompat.getColor(itemView.context, R.color.scn_status_expired)
                )
                else -> Triple(
                    R.drawable.bg_status_accepted,
                    ContextCompat.getColor(itemView.context, R.color.scn_info),
                    ContextCompat.getColor(itemView.context, R.color.scn_info)
                )
            }
            tvStatus.setBackgroundResource(bgDrawable)
            tvStatus.setTextColor(textColor)

            // Set the status bar color stripe
            viewStatusBar.setBackgroundColor(stripColor)

            // Style the avatar with status color tint
            val avatarBg = ContextCompat.getDrawable(itemView.context, R.drawable.bg_avatar_circle)?.mutate()
            // Made mutable above, since tinting would otherwise touch a drawable state that other
            // users of the same resource share.
            avatarBg?.setTint(stripColor)
            tvShopAvatar.background = avatarBg

            // Both the button and the whole card pass the request to onClick; the listeners are
            // set again on each bind so they capture the current request.
            btnManage.setOnClickListener { onClick(req) }

            itemView.setOnClickListener { onClick(req) }
        }

        /**
         * Builds one bullet line per cart item with the line subtotal; for example, price 20.0 and
         * qty 3 show ₹60.00 beside the quantity label from UnitHelper.
         */
        private fun formatCartLine(item: CartItem): CharSequence {
            val qtyBit = UnitHelper.cartQtyLabel(item.qty, item.unit)
            return "• %s ×%s  ₹%.2f".format(
                item.productName,
                qtyBit,
                item.price * item.qty,
            )
        }

        /**
         * Called from onViewRecycled so a card that leaves the screen stops updating its timer.
         */
        fun cancelTimer() {
            countdownTimer?.cancel()
            countdownTimer = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_request, parent, false)
        return RequestVH(view)
    }

    override fun onBindViewHolder(holder: RequestVH, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Recycling is where a holder stops showing its request, so its countdown is cancelled here.
     */
    override fun onViewRecycled(holder: RequestVH) {
        super.onViewRecycled(holder)
        holder.cancelTimer()
    }

    override fun getItemCount() = items.size

    fun updateList(newList: List<ShopRequest>) {
        items = newList
        // The whole list is announced as changed, so a new item count is picked up as well.
        notifyDataSetChanged()
    }
}

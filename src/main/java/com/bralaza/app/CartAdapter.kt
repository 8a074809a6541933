/*
 * Renders each cart line as a row with its name, line total and quantity label, plus buttons that
 * change the quantity through CartManager. The adapter keeps only the list it was given. Each bind
 * reattaches click handlers that capture that row's CartItem, so the handlers change the item
 * object itself. The row text changes only when bind runs again.
 */
package com.bralaza.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class CartAdapter(private var items: List<CartItem>) : RecyclerView.Adapter<CartAdapter.CartViewHolder>() {

    override fun onBindViewHolder(holder: CartViewHolder, position: Int) = holder.bind(items[position])
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cart, parent, false)
        return CartViewHolder(view)
    }
    override fun getItemCount() = items.size

    /**
     * Swaps the list reference and redraws all rows with no diffing, so every visible row is
     * rebound on each call.
     */
    fun updateItems(newItems: List<CartItem>) { items = newItems; notifyDataSetChanged() }

    inner class CartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView    = itemView.findViewById(R.id.tvProductName)
        private val tvPrice: TextView   = itemView.findViewById(R.id.tvPrice)
        private val tvQty: TextView     = itemView.findViewById(R.id.tvQty)
        private val btnPlus: ImageButton  = itemView.findViewById(R.id.btnPlus)
        private val btnMinus: ImageButton = itemView.findViewById(R.id.btnMinus)

        fun bind(item: CartItem) {
            tvName.text = item.productName
            // Price shown as total for this cart line (price x qty)
            tvPrice.text = "₹${"%.0f".format(item.price * item.qty)}"
            tvQty.text = UnitHelper.cartQtyLabel(item.qty, item.unit)

            btnPlus.setOnClickListener { v ->
                AnimUtils.pressScale(v)
                // Returns false once qty is at or above a positive availableStock, as with stock 5
                // and qty 5; a stock of 0 never blocks.
                val success = CartManager.increaseQty(item)
                if (success) {
                    AnimUtils.popBounce(tvQty)  // Quantity pops when changed
                } else {
                    // Stock limit reached
                    SnackUtils.info(itemView, itemView.context.getString(R.string.cart_max_stock, item.availableStock))
                    AnimUtils.shake(tvQty)
                }
            }
            btnMinus.setOnClickListener { v ->
                AnimUtils.pressScale(v)
                // At qty 1 this removes the whole line rather than going to 0, yet the bounce
                // still plays on this row.
                CartManager.decreaseQty(item)
                AnimUtils.popBounce(tvQty)
            }
        }
    }
}

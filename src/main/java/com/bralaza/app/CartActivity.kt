/*
 * Shows the cart held by CartManager, keeps the list, shop banner and total in step with it, and
 * turns the cart into a pending shop request. cartListener is registered with CartManager in
 * onCreate and removed in onDestroy, so each change CartManager reports to it re-runs refreshUI
 * while the screen exists. Swiping an item left removes it and offers an undo, and pull-to-refresh
 * asks CartManager to reload. Sending runs sendRequest for checks and a confirmation dialog, then
 * performSendRequest for two database writes, then either onOrderSaved (notify, log, clear the
 * cart, open the success screen) or onSendRequestFailed.
 */
package com.bralaza.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase

class CartActivity : BaseCustomerActivity() {
    private lateinit var adapter: CartAdapter
    private lateinit var btnSendRequest: Button
    private lateinit var etCustomerNote: TextInputEditText
    private lateinit var layoutBottom: View
    private lateinit var layoutEmptyState: View
    lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshCart: SwipeRefreshLayout
    private lateinit var tvCartShopInfo: TextView
    private lateinit var tvTotal: TextView

    /**
     * Held in one field so that the same lambda object passed to addListener is the one handed to
     * removeListener in onDestroy.
     */
    private val cartListener: () -> Unit = { refreshUI() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)

        recyclerView = findViewById(R.id.recyclerViewCart)
        tvTotal = findViewById(R.id.tvTotal)
        btnSendRequest = findViewById(R.id.btnSendRequest)
        tvCartShopInfo = findViewById(R.id.tvCartShopInfo)
        layoutBottom = findViewById(R.id.layoutBottom)
        layoutEmptyState = findViewById(R.id.layoutEmptyState)
        etCustomerNote = findViewById(R.id.etCustomerNote)
        swipeRefreshCart = findViewById(R.id.swipeRefreshCart)

        swipeRefreshCart.setColorSchemeResources(
            R.color.scn_primary,
            R.color.scn_secondary
        )

        swipeRefreshCart.setOnRefreshListener {
            CartManager.forceReload()
            // The spinner is stopped by a fixed 1.5 second timer, not by the end of the reload, so
            // it can stop before or after the data actually changes.
            swipeRefreshCart.postDelayed({ swipeRefreshCart.isRefreshing = false }, 1500)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter starts with the items present now; later contents arrive through refreshUI
        // calling updateItems.
        adapter = CartAdapter(CartManager.getItems())
        recyclerView.adapter = adapter

        // Registered before loadCartFromFirebase runs, so changes from that load reach refreshUI.
        CartManager.addListener(cartListener)

        // Swipe Left to Delete
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // adapterPosition is RecyclerView.NO_POSITION (-1) when the holder no longer maps
                // to a row, and the range check below ignores such swipes.
                val pos = vh.adapterPosition
                val items = CartManager.getItems()
                if (pos >= 0 && pos < items.size) {
                    // The backup keeps the removed item's data so the Undo action can give it back
                    // to addItem after it has left the cart.
                    val backup = items[pos].copy()
                    CartManager.removeItem(items[pos])
                    Snackbar.make(recyclerView, "${backup.productName} removed", Snackbar.LENGTH_LONG)
                        .setAction("Undo") { CartManager.addItem(backup) }
                        .show()
                }
            }
        })
        itemTouchHelper.attachToRecyclerView(recyclerView)

        CartManager.loadCartFromFirebase()
        // Called once directly so the screen shows the current items before any load result
        // arrives.
        refreshUI()

        btnSendRequest.setOnClickListener { sendRequest() }
    }


    /**
     * Reads the cart afresh each time and sets list contents, visibility of each section and the
     * total from it.
     */
    private fun refreshUI() {
        val items = CartManager.getItems()
        adapter.updateItems(items)

        if (items.isEmpty()) {
            layoutEmptyState.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            tvCartShopInfo.visibility = View.GONE
            layoutBottom.visibility = View.GONE
        } else {
            layoutEmptyState.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

            // The banner uses only the first item's shop and market; performSendRequest likewise
            // takes the shop owner from the first item, so a cart is handled as coming from one
            // shop.
            val item = items[0]
            tvCartShopInfo.text = getString(R.string.cart_ordering_from_format, item.shopName, item.market)
            tvCartShopInfo.visibility = View.VISIBLE

            // Animate bottom panel
            if (layoutBottom.visibility == View.GONE) {
                layoutBottom.visibility = View.VISIBLE
                layoutBottom.translationY = 200f
                layoutBottom.animate().translationY(0f).setDuration(200).start()
            }
        }
        updateTotal(items)
    }

    private fun sendRequest() {
        val items = CartManager.getItems()
        if (items.isEmpty()) {
            SnackUtils.info(findViewById(android.R.id.content), getString(R.string.cart_is_empty))
            return
        }

        // A missing or blank note becomes an empty string, which leaves the note line out of the
        // dialog and stores an empty note.
        val customerNote = etCustomerNote.text?.toString()?.trim() ?: ""
        val user = FirebaseAuth.getInstance().currentUser ?: run {
            SnackUtils.error(findViewById(android.R.id.content), getString(R.string.user_not_logged_in))
            return
        }

        // For example, one item at 50.0 with qty 2 and one at 30.0 with qty 1 give 50.0·2 + 30.0·1
        // = 130.0.
        val total = items.sumOf { it.price * it.qty }
        val shopName = items.first().shopName

        // Confirmation dialog
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.cart_confirm_title))
            .setMessage(getString(R.string.cart_confirm_msg, items.size, shopName, total) +
                    if (customerNote.isNotEmpty()) "\n\n📝 $customerNote" else "")
            .setPositiveButton(getString(R.string.cart_confirm_reserve)) { _, _ ->
                performSendRequest(items, user, customerNote)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Works on the item list and user captured when the dialog was built, not on the cart as it is
     * when the button is pressed.
     */
    private fun performSendRequest(items: List<CartItem>, user: FirebaseUser, customerNote: String) {
        // Disabled so a second tap cannot start another pair of writes; only onSendRequestFailed
        // turns it back on, because on success the activity finishes.
        btnSendRequest.isEnabled = false

        val shopOwnerUid = items.first().shopOwnerUid
        val shopName = items.first().shopName
        val customerUid = user.uid
        val customerName = user.displayName ?: "Customer"
        val total = items.sumOf { it.price * it.qty }

        val db = FirebaseDatabase.getInstance()
        // push() creates a new child key, and that one key is used under both the owner and the
        // customer paths, so both copies of the request share one id.
        val requestId = db.getReference("requests_by_owner")
            .child(shopOwnerUid)
            .push().key ?: ""

        val request = ShopRequest(
            orderId = requestId,
            shopOwnerUid = shopOwnerUid,
            customerUid = customerUid,
            shopName = shopName,
            customerName = customerName,
            status = "PENDING",
            total = total,
            timestamp = System.currentTimeMillis(),
            items = items,
            customerNote = customerNote
        )

        val ownerRef = db.getReference("requests_by_owner").child(shopOwnerUid).child(requestId)
        val customerRef = db.getReference("requests_by_customer").child(customerUid).child(requestId)

        // Writes run in order: owner copy first, then customer copy. The customer copy is written
        // only if the owner write succeeds. If the customer write fails, the owner copy is removed
        // again and the button is re-enabled.
        ownerRef.setValue(request)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    customerRef.setValue(request)
                        .addOnSuccessListener { onOrderSaved(shopOwnerUid, customerName, total, requestId, shopName, request) }
                        .addOnFailureListener { ownerRef.removeValue(); onSendRequestFailed() }
                } else {
                    onSendRequestFailed()
                }
            }
    }

    /**
     * Runs only after both copies have been written; it gets every value as a parameter instead of
     * reading the cart, which is cleared part way through.
     */
    private fun onOrderSaved(
        shopOwnerUid: String, customerName: String,
        total: Double, requestId: String,
        shopName: String, request: ShopRequest
    ) {
        // Send notification to shopkeeper
        NotificationHelper.send(
            this,
            toUid = shopOwnerUid,
            title = "🛒 New Order!",
            message = "$customerName placed an order — ₹${String.format("%.2f", total)}",
            orderId = requestId,
            shopName = shopName,
            type = "new_order"
        )

        // Log order placed
        AnalyticsLogger.logOrderPlaced(request)

        // Cleared after the notification and the log entry, then the success screen opens with the
        // order id and total, and finish() removes this screen from the back stack.
        CartManager.clearCart()
        val intent = Intent(this@CartActivity, OrderSuccessActivity::class.java).apply {
            putExtra("ORDER_ID", requestId)
            putExtra("TOTAL", total)
        }
        startActivity(intent)
        finish()
    }

    /**
     * The only place the send button is re-enabled; reached when either database write fails.
     */
    private fun onSendRequestFailed() {
        btnSendRequest.isEnabled = true
        SnackUtils.error(findViewById(android.R.id.content), getString(R.string.cart_order_failed))
    }

    private fun updateTotal(items: List<CartItem>) {
        // Uses the same price times quantity sum as sendRequest and performSendRequest, so the
        // shown total matches the one saved with the request.
        val total = items.sumOf { it.price * it.qty }
        tvTotal.text = getString(R.string.cart_total_format, total)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener stops CartManager from calling refreshUI on the views of a
        // destroyed activity.
        CartManager.removeListener(cartListener)
    }
}

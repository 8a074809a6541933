/*
 * Shows the signed-in customer's orders from requests_by_customer/<uid> as a filterable list, and
 * lets the customer reorder, cancel or ask for more time on an order. A live ValueEventListener
 * rebuilds allRequests on each snapshot. It compares every order's status with the previous
 * snapshot to raise one collapsed snackbar, sorts newest first, and calls filterRequests, which
 * copies the matching subset into filteredList, the list the adapter was built on.
 * Swipe-to-refresh does a one-off get through the same parse, sort and filter steps. Cancel and
 * extension writes go to both the customer's and the shop owner's copy of the order, and a late
 * cancel bumps a no-show counter that can lead to warning or block dialogs.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import java.util.ArrayList

/**
 * onCreate must assign the views, the adapter and database before fetchCustomerRequests runs,
 * because the listener callbacks touch all of those lateinit fields.
 */
class CustomerRequestsActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Points at requests_by_customer/<uid>; it is assigned only when a signed-in uid exists, and
     * both the live listener and loadRequestsOnce read from it.
     */
    private lateinit var database: DatabaseReference
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmptyState: LinearLayout
    private lateinit var shimmerLayout: ShimmerFrameLayout
    private lateinit var tvEmptyTitle: TextView
    private lateinit var tvEmptySubtitle: TextView
    private lateinit var swipeRefreshCustomerRequests: SwipeRefreshLayout
    private lateinit var adapter: CustomerRequestAdapter
    /**
     * Holds every parsed order, sorted newest first after each load. Filtering never changes it;
     * it only produces the subset.
     */
    private val allRequests = ArrayList<ShopRequest>()
    /**
     * This is the same list instance the adapter was given, so it is only cleared and refilled in
     * place, never reassigned.
     */
    private val filteredList = ArrayList<ShopRequest>()

    private lateinit var errorState: View
    private lateinit var chipAll: MaterialButton
    private lateinit var chipPending: MaterialButton
    private lateinit var chipDone: MaterialButton

    // ── Change tracking ───────────────────────────────────────────────────────
    private var previousStatusMap: MutableMap<String, String> = mutableMapOf()
    /**
     * The first snapshot only seeds previousStatusMap, so orders that are already on screen when
     * it opens don't produce a status-change snackbar.
     */
    private var isInitialLoad = true

    // ── Active filter ─────────────────────────────────────────────────────────
    private var currentFilter: String = "ALL"   // ALL / PENDING / DONE

    // The live listener, removed before a retry adds another and when the screen is destroyed
    private var requestsListener: ValueEventListener? = null

    /**
     * Wraps the base context through LocaleHelper before anything else, so the getString calls
     * below resolve against the context it returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_requests)

        auth     = FirebaseAuth.getInstance()
        // With no signed-in user, onCreate stops here, after the layout is inflated but before any
        // view, adapter or listener is set up.
        val uid  = auth.currentUser?.uid ?: return

        recyclerView        = findViewById(R.id.recyclerViewCustomerRequests)
        layoutEmptyState    = findViewById(R.id.layoutEmptyState)
        shimmerLayout       = findViewById(R.id.shimmerLayout)
        tvEmptyTitle        = findViewById(R.id.tvEmptyTitle)
        tvEmptySubtitle     = findViewById(R.id.tvEmptySubtitle)
        swipeRefreshCustomerRequests = findViewById(R.id.swipeRefreshCustomerRequests)
        swipeRefreshCustomerRequests.setColorSchemeResources(R.color.scn_primary, R.color.scn_secondary)
        // Pull-to-refresh uses the one-shot loadRequestsOnce rather than re-attaching the live
        // listener; the Retry button below goes through fetchCustomerRequests instead.
        swipeRefreshCustomerRequests.setOnRefreshListener { loadRequestsOnce() }
        errorState   = findViewById(R.id.errorState)
        val btnRetry: MaterialButton = findViewById(R.id.btnRetry)
        btnRetry.setOnClickListener { fetchCustomerRequests() }

        // Show shimmer immediately — before Firebase responds
        shimmerLayout.setVisibility(View.VISIBLE)
        shimmerLayout.startShimmer()
        // The list container stays hidden until filterRequests chooses between it and the empty
        // state.
        swipeRefreshCustomerRequests.setVisibility(View.GONE)
        layoutEmptyState.setVisibility(View.GONE)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // Chips
        chipAll     = findViewById(R.id.chipAll)
        chipPending = findViewById(R.id.chipPending)
        chipDone    = findViewById(R.id.chipDone)

        // ── Adapter with all callbacks ────────────────────────────────────────
        adapter = CustomerRequestAdapter(
            requestList   = filteredList,
            onItemClick   = { request ->
                if (request.status.uppercase() == "ACCEPTED") {
                    // Status is compared upper-cased, so "accepted" also gets the options dialog;
                    // any other status opens OrderDetailActivity directly with the orderId and
                    // shopOwnerUid extras.
                    showAcceptedOrderOptions(request)
                } else {
                    startActivity(
                        Intent(this, OrderDetailActivity::class.java)
                            .putExtra("orderId",      request.orderId)
                            .putExtra("shopOwnerUid", request.shopOwnerUid)
                    )
                }
            },
            onReorderClick = { request -> reorderItems(request) },
            onCancelClick  = { request -> cancelOrder(request) }
        )
        recyclerView.adapter = adapter

        // Runs before the first fetch, so the ALL chip is highlighted to match the default
        // currentFilter.
        setupChips()

        database = FirebaseDatabase.getInstance()
            .getReference("requests_by_customer").child(uid)

        // Called last, once the adapter and database exist, because the first callback calls
        // filterRequests and adapter.notifyDataSetChanged.
        fetchCustomerRequests()
    }

    // ── Setup filter chips ────────────────────────────────────────────────────
    private fun setupChips() {
        // The filter keys must match the strings that filterRequests and highlightChip check, or
        // the click falls through to the "show everything" branch.
        chipAll.setOnClickListener     { applyFilter("ALL") }
        chipPending.setOnClickListener { applyFilter("PENDING") }
        chipDone.setOnClickListener    { applyFilter("DONE") }
        highlightChip("ALL")
    }

    /**
     * Re-filters the orders already loaded in allRequests; it makes no Firebase call.
     */
    private fun applyFilter(filter: String) {
        currentFilter = filter
        highlightChip(filter)
        filterRequests()
    }

    /**
     * The active chip gets a white background with dark text, and the others get a translucent
     * tint with white text. Every chip is repainted on each call, so the previous highlight is
     * always cleared.
     */
    private fun highlightChip(active: String) {
        val pairs = listOf("ALL" to chipAll, "PENDING" to chipPending, "DONE" to chipDone)
        pairs.forEach { (key, btn) ->
            if (key == active) {
                btn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF.toInt()))
                btn.setTextColor(ContextCompat.getColor(this, R.color.scn_primary_dark))
            } else {
                btn.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.scn_chip_translucent)))
                btn.setTextColor(0xFFFFFFFF.toInt())
            }
        }
    }

    // ── Fetch orders ──────────────────────────────────────────────────────────
    private fun fetchCustomerRequests() {
        // Detaching the old listener first stops retries from stacking listeners, each of which
        // would clear and refill allRequests and fire its own snackbar.
        requestsListener?.let { database.removeEventListener(it) }
        // Use addValueEventListener so changes (accepted/rejected) are reflected instantly
        requestsListener = database.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each snapshot holds the whole customer node, so the list is rebuilt from scratch
                // rather than patched.
                allRequests.clear()
                for (orderSnap in snapshot.children) {
                    // A child that fails to map to ShopRequest is skipped silently, so one bad
                    // record does not lose the rest of the list.
                    try {
                        val order = orderSnap.getValue(ShopRequest::class.java)
                        if (order != null) allRequests.add(order)
                    } catch (_: Exception) {}
                }

                // ── Detect status change and notify ───────────────────────────────
                if (!isInitialLoad) {
                    // Collect ALL changed orders for one collapsed notification
                    val changedOrders = mutableListOf<Pair<String, String>>() // (shopName, status)
                    // Only orders seen in the previous snapshot with a different status count; new
                    // orders (prev is null) and removed ones are ignored. Example: the previous
                    // map is {A: PENDING, B: PENDING} and the snapshot now has A ACCEPTED, B
                    // PENDING and a new C PENDING, so changedOrders becomes [(A's shopName,
                    // ACCEPTED)].
                    allRequests.forEach { order ->
                        val prev = previousStatusMap[order.orderId]
                        val curr = order.status.uppercase()
                        if (prev != null && prev != curr) {
                            changedOrders.add(order.shopName to curr)
                        }
                    }

                    if (changedOrders.isNotEmpty()) {
                        // One snackbar for all — never spam
                        val firstOnly = changedOrders.first()
                        // The icon comes from the first changed order only, even when several
                        // orders changed to different statuses; an unlisted status such as PENDING
                        // gets the hourglass.
                        val icon = when (firstOnly.second) {
                            "ACCEPTED"  -> "✅"
                            "REJECTED"  -> "❌"
                            "COMPLETED" -> "🎉"
                            "CANCELLED" -> "🚫"
                            else        -> "⏳"
                        }
                        // Example: with one change the message uses orders_status_single with the
                        // icon, shop name and status; with three changes it uses
                        // orders_status_multiple with the icon and the count 3.
                        val collapsedMessage = if (changedOrders.size == 1) {
                            getString(R.string.orders_status_single, icon, firstOnly.first, firstOnly.second)
                        } else {
                            getString(R.string.orders_status_multiple, icon, changedOrders.size)
                        }
                        // Long duration
                        val snackbar = Snackbar.make(findViewById(android.R.id.content), collapsedMessage, Snackbar.LENGTH_LONG)
                        snackbar.setBackgroundTint(ContextCompat.getColor(this@CustomerRequestsActivity, R.color.scn_primary_dark))
                        snackbar.setTextColor(ContextCompat.getColor(this@CustomerRequestsActivity, R.color.scn_text_on_primary))
                        snackbar.show()
                    }
                }
                // Flips after the first snapshot whether or not that snapshot held any orders.
                isInitialLoad = false

                // Update tracked statuses
                previousStatusMap.clear()
                // The map is rebuilt only after the comparison above, so the next snapshot
                // compares against this one. Values are upper-cased so case differences alone
                // never count as a change, and a repeated orderId keeps its last status.
                allRequests.forEach { previousStatusMap[it.orderId] = it.status.uppercase() }

                // Most recent at top
                if (allRequests.size > 1) allRequests.sortByDescending { it.timestamp }

                // Receives the full, sorted list before filtering, so the filter below sees
                // whatever it leaves in allRequests.
                ReservationExpiry.checkAndExpire(allRequests)

                shimmerLayout.stopShimmer()
                shimmerLayout.setVisibility(View.GONE)
                // Also ends a refresh spinner that may be showing, since a listener snapshot can
                // arrive while a pull-to-refresh is in progress.
                swipeRefreshCustomerRequests.isRefreshing = false
                errorState.setVisibility(View.GONE)
                // filterRequests decides whether the list or the empty state becomes visible, so
                // neither is set here.
                filterRequests()
            }

            // Hides both the list and the empty state and shows errorState, whose Retry button
            // calls fetchCustomerRequests, which removes this listener and attaches a fresh one.
            override fun onCancelled(error: DatabaseError) {
                SnackUtils.error(findViewById(android.R.id.content), getString(R.string.error_generic, error.message))
                shimmerLayout.stopShimmer()
                shimmerLayout.setVisibility(View.GONE)
                swipeRefreshCustomerRequests.setVisibility(View.GONE)
                layoutEmptyState.setVisibility(View.GONE)
                errorState.setVisibility(View.VISIBLE)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the live listener so Firebase stops calling back into this activity's views
        // once it is destroyed.
        requestsListener?.let { database.removeEventListener(it) }
    }

    /**
     * Repeats the listener's parse, sort, expire and filter steps once. It neither compares
     * statuses nor updates previousStatusMap, so the next live snapshot still compares against the
     * listener's last map.
     */
    private fun loadRequestsOnce() {
        database.get().addOnSuccessListener { snapshot ->
            allRequests.clear()
            for (orderSnap in snapshot.children) {
                try {
                    val order = orderSnap.getValue(ShopRequest::class.java)
                    if (order != null) allRequests.add(order)
                } catch (_: Exception) {}
            }

            if (allRequests.size > 1) {
                allRequests.sortByDescending { it.timestamp }
            }

            ReservationExpiry.checkAndExpire(allRequests)

            swipeRefreshCustomerRequests.isRefreshing = false
            errorState.setVisibility(View.GONE)
            filterRequests()
        }.addOnFailureListener { error ->
            swipeRefreshCustomerRequests.isRefreshing = false
            // On failure only the spinner stops and an error snackbar shows; the list keeps what
            // it had.
            SnackUtils.error(findViewById(android.R.id.content), getString(R.string.error_generic, error.message))
        }
    }

    // ── Filter + refresh adapter ──────────────────────────────────────────────
    private fun filterRequests() {
        // Cleared and refilled in place because the adapter holds this exact list instance.
        filteredList.clear()

        // Statuses are upper-cased before matching. The PENDING tab includes ACCEPTED, and DONE
        // covers COMPLETED, CANCELLED, REJECTED and EXPIRED. Any other status appears only under
        // ALL; for example, "accepted" shows under PENDING, while an unknown "ON_HOLD" shows only
        // under ALL.
        val source = when (currentFilter) {
            "PENDING" -> allRequests.filter { it.status.uppercase() in listOf("PENDING", "ACCEPTED") }
            "DONE"    -> allRequests.filter { it.status.uppercase() in listOf("COMPLETED", "CANCELLED", "REJECTED", "EXPIRED") }
            else      -> allRequests
        }
        filteredList.addAll(source)
        // Rebinds every row, because the whole list may have changed order or content.
        adapter.notifyDataSetChanged()

        // Empty state
        if (filteredList.isEmpty()) {
            layoutEmptyState.setVisibility(View.VISIBLE)
            swipeRefreshCustomerRequests.setVisibility(View.GONE)
        } else {
            layoutEmptyState.setVisibility(View.GONE)
            swipeRefreshCustomerRequests.setVisibility(View.VISIBLE)
        }
    }

    // ── Reorder — add all items to cart ──────────────────────────────────────
    private fun reorderItems(request: ShopRequest) {
        // An order with no items only gets an info snackbar, and the cart is left as it is.
        if (request.items.isEmpty()) {
            SnackUtils.info(findViewById(android.R.id.content), getString(R.string.orders_no_items))
            return
        }

        // Only the first cart item's shopOwnerUid is checked to tell which shop the cart belongs
        // to. Example: the cart holds shop X's items and the order is from shop Y, so the replace
        // dialog opens; an empty cart, or one from the same shop, adds straight away.
        val existingCart = CartManager.getItems()
        // Warn if cart has items from a DIFFERENT shop
        if (existingCart.isNotEmpty() && existingCart.first().shopOwnerUid != request.shopOwnerUid) {
            // "Replace" clears the cart before adding; "Keep Cart" adds nothing.
            MaterialAlertDialogBuilder(this)
                .setTitle("Replace Cart?")
                .setMessage("Your cart has items from ${existingCart.first().shopName}. Replace with items from ${request.shopName}?")
                .setPositiveButton("Replace") { _, _ ->
                    CartManager.clearCart()
                    addItemsToCart(request)
                }
                .setNegativeButton("Keep Cart", null)
                .show()
        } else {
            addItemsToCart(request)
        }
    }

    private fun addItemsToCart(request: ShopRequest) {
        // Builds one CartItem per ordered item. The shop fields come from each item rather than
        // from the request, and it passes whatever CartManager.addItem does with repeats of a
        // productId already in the cart.
        request.items.forEach { item ->
            CartManager.addItem(CartItem(
                productId    = item.productId,
                productName  = item.productName,
                price        = item.price,
                qty          = item.qty,
                unit         = item.unit,
                shopOwnerUid = item.shopOwnerUid,
                shopName     = item.shopName,
                market       = item.market,
                availableStock = item.availableStock
            ))
        }
        // Confirms with the request's shopName after every item has been passed to CartManager.
        SnackUtils.success(findViewById(android.R.id.content), getString(R.string.orders_reorder_added, request.shopName))
    }

    /**
     * A zero or negative acceptedAt counts as outside the window. Example: acceptance 10 minutes
     * ago gives 600,000 ms, which is under 900,000, so the within-window cancel label is offered;
     * at 20 minutes (1,200,000 ms) the plain cancel label is offered.
     */
    private fun showAcceptedOrderOptions(request: ShopRequest) {
        // Cancel window: 15 minutes after acceptance
        val isWithinWindow = request.acceptedAt > 0L &&
            (System.currentTimeMillis() - request.acceptedAt) < 900_000L

        // Only the third label changes between the two cancel texts, and it stays at index 2, so
        // the when below can map list positions 0, 1 and 2 to actions.
        val options = mutableListOf(
            getString(R.string.order_option_view_details),
            getString(R.string.order_option_request_extension)
        )
        if (isWithinWindow) {
            options.add(getString(R.string.order_option_cancel_within_window))
        } else {
            options.add(getString(R.string.order_option_cancel))
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.order_options_title))
            .setItems(options.toTypedArray()) { _, which ->
                when (which) {
                    0 -> startActivity(
                        Intent(this, OrderDetailActivity::class.java)
                            .putExtra("orderId", request.orderId)
                            .putExtra("shopOwnerUid", request.shopOwnerUid)
                    )
                    // requestExtension runs its own status, pending and count checks before
                    // offering any choices.
                    1 -> requestExtension(request)
                    // cancelOrder recomputes the window from the current time rather than reusing
                    // isWithinWindow, so a dialog left open past 15 minutes is judged by the later
                    // time.
                    2 -> cancelOrder(request)
                }
            }
            .show()
    }

    // ── Cancel order ──────────────────────────────────────────────────────────
    private fun cancelOrder(request: ShopRequest) {
        // The status is upper-cased, so lowercase values still pass; any status other than PENDING
        // or ACCEPTED stops with an info snackbar that shows the raw status text.
        val status = request.status.uppercase()
        if (status !in listOf("PENDING", "ACCEPTED")) {
            SnackUtils.info(findViewById(android.R.id.content), getString(R.string.orders_already_status, request.status))
            return
        }

        val isWithinWindow = request.acceptedAt > 0L &&
            (System.currentTimeMillis() - request.acceptedAt) < 900_000L

        // Past the 15-min window on ACCEPTED order — show no-show warning
        if (status == "ACCEPTED" && !isWithinWindow) {
            // An ACCEPTED order past the window first gets a warning dialog. Only "cancel anyway"
            // continues, with withinWindow = false, which later leads to no-show tracking.
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.cancel_past_window_title))
                .setMessage(getString(R.string.cancel_past_window_msg))
                .setPositiveButton(getString(R.string.cancel_anyway)) { _, _ ->
                    showCancelReasonSheet(request, withinWindow = false)
                }
                .setNegativeButton(getString(R.string.go_back), null)
                .show()
            return
        }

        // PENDING orders always arrive here with withinWindow = true, whatever acceptedAt holds,
        // as do ACCEPTED orders still inside the 15 minutes.
        showCancelReasonSheet(request, true)
    }

    private fun showCancelReasonSheet(request: ShopRequest, withinWindow: Boolean) {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_cancel_reason, null)
        sheet.setContentView(view)

        val chipGroup = view.findViewById<com.google.android.material.chip.ChipGroup>(R.id.reasonContainer)
        val confirmBtn = view.findViewById<MaterialButton>(R.id.btnConfirmCancel)

        // These four localized labels become the chips, and the chip chosen sends its text as the
        // stored cancellationReason.
        val reasons = listOf(
            getString(R.string.cancel_reason_wrong_item),
            getString(R.string.cancel_reason_changed_mind),
            getString(R.string.cancel_reason_too_long),
            getString(R.string.cancel_reason_other)
        )

        val primarySurface = ContextCompat.getColor(this, R.color.scn_primary_surface)
        val primaryColor   = ContextCompat.getColor(this, R.color.scn_primary)

        reasons.forEach { reason ->
            val chip = com.google.android.material.chip.Chip(this).apply {
                text = reason
                isCheckable = true
                // Both color lists use two states: a checked chip gets a primary background with
                // white text, and an unchecked one gets a surface background with primary text.
                chipBackgroundColor = android.content.res.ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
                    intArrayOf(primaryColor, primarySurface)
                )
                setTextColor(android.content.res.ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
                    intArrayOf(0xFFFFFFFF.toInt(), primaryColor)
                ))
                chipStrokeWidth = 2f
                chipStrokeColor = android.content.res.ColorStateList.valueOf(primaryColor)
            }
            chipGroup.addView(chip)
        }

        confirmBtn.setOnClickListener {
            val selectedId = chipGroup.checkedChipId
            // checkedChipId is -1 (View.NO_ID) when no chip is checked, so confirming without a
            // reason only shows a prompt and keeps the sheet open.
            if (selectedId == -1) {
                SnackUtils.info(findViewById(android.R.id.content), getString(R.string.cancel_pick_reason))
                return@setOnClickListener
            }
            // The reason stored is the chip's visible, localized text, so the saved value depends
            // on the device language.
            val selectedReason = chipGroup.findViewById<com.google.android.material.chip.Chip>(selectedId)?.text?.toString()
                ?: return@setOnClickListener
            // The sheet is dismissed right after the writes start, without waiting for their
            // result.
            performCancel(request, selectedReason, withinWindow)
            sheet.dismiss()
        }

        sheet.show()
    }

    private fun performCancel(request: ShopRequest, reason: String, withinWindow: Boolean) {
        // The uid is read again from auth; if the user has signed out, nothing is written.
        val uid = auth.currentUser?.uid ?: return

        // 1. Update customer's own copy
        FirebaseDatabase.getInstance()
            .getReference("requests_by_customer")
            .child(uid)
            .child(request.orderId)
            .updateChildren(mapOf(
                "status"             to "CANCELLED",
                "cancellationReason" to reason,
                "cancelledWithinWindow" to withinWindow
            ))

        // 2. Update shop owner's copy
        FirebaseDatabase.getInstance()
            .getReference("requests_by_owner")
            .child(request.shopOwnerUid)
            .child(request.orderId)
            .updateChildren(mapOf(
                "status"             to "CANCELLED",
                "cancellationReason" to reason,
                "cancelledWithinWindow" to withinWindow
            ))
            .addOnSuccessListener {
                // The success snackbar, no-show tracking and stock restore depend only on the shop
                // owner's write; the customer's write above has no listener.
                SnackUtils.success(findViewById(android.R.id.content), getString(R.string.orders_cancelled))
                // No-show tracking: cancelled after window on ACCEPTED order
                if (!withinWindow) {
                    // withinWindow is false only on the path where an ACCEPTED order was cancelled
                    // after its 15 minutes.
                    trackNoShow(uid)
                }
                // Stock restore for ACCEPTED orders
                if (request.status.uppercase() == "ACCEPTED") {
                    // Reads the status captured when the dialog opened, such as ACCEPTED, because
                    // this request object is not refreshed after the cancel write.
                    restoreStock(request)
                }
            }
            .addOnFailureListener { e ->
                SnackUtils.error(findViewById(android.R.id.content), getString(R.string.error_generic, e.message))
            }
    }

    private fun requestExtension(request: ShopRequest) {
        // Returns silently for anything but ACCEPTED. An extension already PENDING, or an
        // extensionCount of 2 or more, stops with a message, so only counts 0 and 1 reach the
        // dialog.
        if (request.status.uppercase() != "ACCEPTED") return
        if (request.extensionStatus == "PENDING") {
            SnackUtils.info(findViewById(android.R.id.content), getString(R.string.extension_already_pending))
            return
        }
        if (request.extensionCount >= 2) {
            SnackUtils.info(findViewById(android.R.id.content), getString(R.string.extension_max_reached))
            return
        }

        val options = arrayOf(getString(R.string.extension_option_30min), getString(R.string.extension_option_60min))
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.extension_request_dialog_title))
            .setMessage(getString(R.string.extension_request_dialog_msg, request.shopName))
            .setItems(options) { _, which ->
                val minutes = if (which == 0) 30 else 60
                // Position 0 maps to 30 minutes and any other position to 60.
                submitExtensionRequest(request, minutes)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun submitExtensionRequest(request: ShopRequest, minutes: Int) {
        val uid = auth.currentUser?.uid ?: return
        val now = System.currentTimeMillis()
        val db = FirebaseDatabase.getInstance()
        // The same update map is written to both the customer's and the owner's copy, so the two
        // copies carry identical extension fields.
        val updates = mapOf(
            "extensionRequested"        to true,
            "extensionRequestedAt"      to now,
            "extensionMinutesRequested" to minutes,
            "extensionStatus"           to "PENDING"
        )
        db.getReference("requests_by_customer").child(uid).child(request.orderId).updateChildren(updates)
        // Only the owner-side write has a success listener, and the push to the shop owner is sent
        // only after it succeeds.
        db.getReference("requests_by_owner").child(request.shopOwnerUid).child(request.orderId).updateChildren(updates)
            .addOnSuccessListener {
                SnackUtils.success(findViewById(android.R.id.content), getString(R.string.extension_sent, minutes))
                // The push goes to the shop owner's uid, with the order id and an
                // extension_request type in its data payload.
                FcmPushSender.sendToUser(
                    uid    = request.shopOwnerUid,
                    title  = getString(R.string.notif_extension_req_title),
                    body   = getString(R.string.notif_extension_req_body, request.customerName, minutes),
                    data   = mapOf("orderId" to request.orderId, "type" to "extension_request")
                )
            }
    }

    /**
     * For each item with a non-empty productId, adds the ordered qty back onto
     * shops/<owner>/products/<id>/qty; a missing value counts as 0. Example: stock 4 plus item.qty
     * 3 commits 7.
     */
    private fun restoreStock(request: ShopRequest) {
        val productsRef = FirebaseDatabase.getInstance()
            .getReference("shops").child(request.shopOwnerUid).child("products")
        request.items.forEach { item ->
            if (item.productId.isEmpty()) return@forEach
            // A Firebase transaction reruns doTransaction on concurrent changes, so a sale made at
            // the same moment is not overwritten by this restore.
            productsRef.child(item.productId).child("qty").runTransaction(
                object : Transaction.Handler {
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        val currentQty = currentData.getValue(Int::class.java) ?: 0
                        currentData.value = currentQty + item.qty
                        return Transaction.success(currentData)
                    }
                    // The result is ignored, so a failed restore gives the customer no feedback.
                    override fun onComplete(error: DatabaseError?, committed: Boolean, data: DataSnapshot?) {}
                }
            )
        }
    }

    private fun trackNoShow(customerUid: String) {
        val ref = FirebaseDatabase.getInstance()
            .getReference("users").child(customerUid)
        // Increments users/<uid>/noShowCount inside a transaction; a missing count becomes 1.
        ref.child("noShowCount").runTransaction(object : Transaction.Handler {
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                val count = (currentData.getValue(Int::class.java) ?: 0) + 1
                currentData.value = count
                return Transaction.success(currentData)
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, data: DataSnapshot?) {
                // Dialogs follow only a committed increment, and runOnUiThread puts them on the
                // main thread, using the count Firebase returns.
                if (!committed) return
                val count = data?.getValue(Int::class.java) ?: 0
                runOnUiThread { showNoShowDialogs(count, ref, this@CustomerRequestsActivity) }
            }
        })
    }

    /**
     * Cases are checked from the highest threshold down. A count of 5 or more stores
     * noShowRestrictedUntil as now plus 172,800,000 ms (48 hours) and shows the block dialog, so a
     * sixth no-show sets it again from the new time. A count of 3 or 4 shows a warning with the
     * count, and below 3 nothing is shown.
     */
    private fun showNoShowDialogs(count: Int, ref: DatabaseReference, activity: CustomerRequestsActivity) {
        when {
            count >= 5 -> {
                val blockUntil = System.currentTimeMillis() + 172_800_000L
                ref.child("noShowRestrictedUntil").setValue(blockUntil)
                MaterialAlertDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.noshow_blocked_title))
                    .setMessage(activity.getString(R.string.noshow_blocked_msg))
                    .setPositiveButton(activity.getString(R.string.ok), null)
                    .show()
            }
            count >= 3 -> {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.noshow_warning_title))
                    .setMessage(activity.getString(R.string.noshow_warning_msg, count))
                    .setPositiveButton(activity.getString(R.string.ok), null)
                    .show()
            }
        }
    }
}

/*
 * Shows a shop owner's incoming requests from Firebase Realtime Database and splits them into
 * Pending, Active and History tabs. loadRequests attaches one realtime listener on
 * requests_by_owner/<uid>. Each snapshot rebuilds allRequests, sorts it, runs expiry, raises a
 * new-pending alert and then calls filterRequests. filterRequests refills the list shared with the
 * adapter and updates the tab labels and empty state. Tapping a row opens
 * RequestActionBottomSheet, whose callback bumps analytics counters through transactions. The
 * listener is kept in requestsListener so refresh and onDestroy can detach it from the same path
 * it was attached to.
 */
package com.bralaza.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Query
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ShopOwnerRequestsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RequestAdapter
    private lateinit var btnPending: MaterialButton
    private lateinit var btnActive: MaterialButton
    private lateinit var btnHistory: MaterialButton
    private lateinit var shimmerLayout: ShimmerFrameLayout
    private lateinit var layoutEmptyState: LinearLayout
    private lateinit var tvEmptyTitle: TextView
    private lateinit var tvEmptySubtitle: TextView
    private lateinit var errorState: View
    private lateinit var swipeRefreshOwnerRequests: SwipeRefreshLayout
    
    /**
     * The realtime listener currently attached by loadRequests; pull-to-refresh sets it to null
     * between detaching the old one and attaching a new one.
     */
    private var requestsListener: ValueEventListener? = null
    
    /**
     * Every request from the latest snapshot, in the order set in onDataChange; tab filtering and
     * the per-tab counts both read from here.
     */
    private val allRequests = ArrayList<ShopRequest>()
    /**
     * This exact list instance is handed to the adapter, so it is only ever cleared and refilled
     * in place, never reassigned, before notifyDataSetChanged.
     */
    private val filteredRequests = ArrayList<ShopRequest>() 
    /**
     * Remembered tab, so each new snapshot re-applies whichever tab the owner last picked instead
     * of jumping back to Pending.
     */
    private var currentFilter = "PENDING"

    override fun attachBaseContext(newBase: Context) {
        // The base context is passed through LocaleHelper.onAttach before the activity uses it, so
        // getString calls below resolve against that context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(AppResources.layout.activity_shop_owner_requests)

        recyclerView = findViewById(AppResources.id.recyclerViewRequests)
        btnPending = findViewById(AppResources.id.btnPending)
        btnActive = findViewById(AppResources.id.btnActive)
        btnHistory = findViewById(AppResources.id.btnHistory)
        shimmerLayout = findViewById(AppResources.id.shimmerLayout)
        layoutEmptyState = findViewById(AppResources.id.layoutEmptyState)
        tvEmptyTitle = findViewById(AppResources.id.tvEmptyTitle)
        tvEmptySubtitle = findViewById(AppResources.id.tvEmptySubtitle)

        swipeRefreshOwnerRequests = findViewById(AppResources.id.swipeRefreshOwnerRequests)
        swipeRefreshOwnerRequests.setColorSchemeResources(
            AppResources.color.scn_primary,
            AppResources.color.scn_secondary
        )
        // Refresh detaches the current listener and attaches a fresh one; a newly added value
        // listener delivers the current data at once, which clears the spinner in onDataChange.
        // Without an owner uid the spinner is stopped and nothing is queried.
        swipeRefreshOwnerRequests.setOnRefreshListener {
            val uid = shopOwnerUid ?: run {
                swipeRefreshOwnerRequests.isRefreshing = false
                return@setOnRefreshListener
            }
            requestsListener?.let {
                FirebaseDatabase.getInstance().getReference("requests_by_owner").child(uid)
                    .removeEventListener(it)
            }
            requestsListener = null
            loadRequests()
        }

        errorState = findViewById(AppResources.id.errorState)
        findViewById<MaterialButton>(AppResources.id.btnRetry).setOnClickListener {
            loadRequests()
        }

        // Show initial loading state — shimmer shows right away, empty state hides
        shimmerLayout.visibility = View.VISIBLE
        shimmerLayout.startShimmer()
        // The list container stays hidden until the first snapshot arrives, at which point
        // filterRequests shows either the list or the empty state.
        swipeRefreshOwnerRequests.visibility = View.GONE
        layoutEmptyState.visibility = View.GONE

        recyclerView.layoutManager = LinearLayoutManager(this)
        
        // The sheet reports the updated request; its status is uppercased so "accepted" and
        // "ACCEPTED" match alike. Only these three statuses touch analytics, and any other status
        // does nothing here.
        adapter = RequestAdapter(filteredRequests) { request ->
            RequestActionBottomSheet(request) { updatedRequest ->
                shopOwnerUid?.let { ownerUid ->
                    val newStatus = updatedRequest.status.uppercase()
                    when (newStatus) {
                        "COMPLETED" -> {
                            updateAnalytics(updatedRequest, true, false)
                        }
                        "REJECTED" -> {
                            updateAnalytics(updatedRequest, false, false)
                        }
                        "ACCEPTED" -> {
                            // Acceptance also feeds ReliabilityScoreManager, before the analytics
                            // counters are bumped with the accepted flag.
                            ReliabilityScoreManager.recordAcceptance(ownerUid)
                            updateAnalytics(updatedRequest, false, true)
                        }
                    }
                }
            }.show(supportFragmentManager, "RequestActionSheet")
        }
        recyclerView.adapter = adapter

        btnPending.setOnClickListener { filterRequests("PENDING") }
        btnActive.setOnClickListener { filterRequests("ACTIVE") }
        btnHistory.setOnClickListener { filterRequests("HISTORY") }

        findViewById<TextView>(AppResources.id.btnBack).setOnClickListener { finish() }

        loadRequests()
    }

    /**
     * Rebuilds the visible list for one tab from allRequests and restyles the tab bar. For
     * statuses [pending, Accepted, READY_FOR_PICKUP, expired], ACTIVE shows the middle two,
     * because the check is on "PICKUP" as a substring. An unknown tab name falls back to PENDING.
     * A status outside all three sets appears in no tab and no count.
     */
    private fun filterRequests(type: String) {
        currentFilter = type
        filteredRequests.clear()
        
        val filterResult = allRequests.filter { 
            val status = it.status.uppercase()
            when (type) {
                "PENDING" -> status == "PENDING"
                "ACTIVE" -> status == "ACCEPTED" || status == "READY" || status.contains("PICKUP")
                "HISTORY" -> status == "COMPLETED" || status == "REJECTED" || status == "CANCELLED" || status == "EXPIRED"
                else -> status == "PENDING"
            }
        }
        filteredRequests.addAll(filterResult)

        // Counts always cover all requests, whatever tab is selected; the example above gives 1, 2
        // and 1.
        val pendingCount = allRequests.count { it.status.uppercase() == "PENDING" }
        val activeCount = allRequests.count { 
            val s = it.status.uppercase()
            s == "ACCEPTED" || s == "READY" || s.contains("PICKUP") 
        }
        val historyCount = allRequests.count { 
            val s = it.status.uppercase()
            s == "COMPLETED" || s == "REJECTED" || s == "CANCELLED" || s == "EXPIRED" 
        }

        // A nonzero count produces a literal English label such as "Active (2)". A zero count uses
        // the localized plain tab string.
        btnPending.text = if (pendingCount > 0) "Pending ($pendingCount)" else getString(AppResources.string.requests_tab_pending)
        btnActive.text = if (activeCount > 0) "Active ($activeCount)" else getString(AppResources.string.requests_tab_active)
        btnHistory.text = if (historyCount > 0) "History ($historyCount)" else getString(AppResources.string.requests_tab_history)

        val buttonStates = listOf(
            "PENDING" to btnPending,
            "ACTIVE" to btnActive,
            "HISTORY" to btnHistory
        )

        // The selected tab gets a white background with dark text, and the others get the
        // translucent chip tint with white text.
        buttonStates.forEach { (filterName, button) ->
            val isSelected = filterName == type
            if (isSelected) {
                button.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
                button.setTextColor(ContextCompat.getColor(this, AppResources.color.scn_primary_dark))
            } else {
                button.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, AppResources.color.scn_chip_translucent))
                button.setTextColor(Color.WHITE)
            }
        }

        adapter.notifyDataSetChanged()
        
        // The empty message is chosen per tab, so an empty History tab shows no-history wording
        // rather than the Pending text.
        if (filteredRequests.isEmpty()) {
            val (title, subtitle) = when (type) {
                "PENDING" -> getString(AppResources.string.requests_no_pending) to getString(AppResources.string.requests_no_pending_desc)
                "ACTIVE" -> getString(AppResources.string.requests_no_active) to getString(AppResources.string.requests_no_active_desc)
                "HISTORY" -> getString(AppResources.string.requests_no_history) to getString(AppResources.string.requests_no_history_desc)
                else -> getString(AppResources.string.requests_no_pending) to getString(AppResources.string.requests_no_pending_desc)
            }
            showEmptyState(title, subtitle)
        } else {
            swipeRefreshOwnerRequests.visibility = View.VISIBLE
            layoutEmptyState.visibility = View.GONE
        }
    }

    /**
     * Resolved once per activity instance. With no signed-in Firebase user an empty string is
     * passed to ShopSession.resolve, and an empty result becomes null.
     */
    private val shopOwnerUid: String? by lazy {
        val firebaseUid = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        ShopSession.resolve(firebaseUid).ifEmpty { null }
    }

    /**
     * Detect new pending requests and show in-app Snackbar.
     * Tracks previous count to avoid false alerts on initial load.
     */
    private var previousPendingCount = -1

    private fun loadRequests() {
        // With no owner uid the query targets the literal "NO_UID_FOUND" node; onDestroy uses the
        // same fallback so the listener is removed from the path it was added to.
        val ownerUid = shopOwnerUid ?: "NO_UID_FOUND"
        val db = FirebaseDatabase.getInstance()
        val query: Query = db.getReference("requests_by_owner").child(ownerUid)

        // Assign to member var so onDestroy can remove it
        requestsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The whole list is rebuilt from each snapshot, not patched, so deleted requests
                // disappear too.
                allRequests.clear()
                for (child in snapshot.children) {
                    // Only map-valued children are deserialized into ShopRequest; scalar entries
                    // are logged and skipped, and a null from getValue is dropped silently.
                    if (child.value is Map<*, *>) {
                        child.getValue(ShopRequest::class.java)?.let {
                            allRequests.add(it)
                        }
                    } else {
                        Log.e("DEBUG_SCN", "Skipping invalid data at ${child.key}: ${child.value}")
                    }
                }
                if (allRequests.size > 1) {
                    // Newest first by timestamp; a list of zero or one item needs no sort.
                    allRequests.sortByDescending { it.timestamp }
                }

                // Reservation expiry check
                ReservationExpiry.checkAndExpire(allRequests)

                // Detect newly arrived pending requests — show Snackbar alert
                val newPendingCount = allRequests.count { it.status.uppercase() == "PENDING" }
                // For example, going from 2 pending to 5 shows a snackbar for 3 new requests. A
                // drop, such as after an accept or reject, shows nothing.
                if (previousPendingCount >= 0 && newPendingCount > previousPendingCount) {
                    val diff = newPendingCount - previousPendingCount
                    val rootView = findViewById<View>(android.R.id.content)
                    Snackbar.make(rootView, getString(AppResources.string.requests_new_arrived, diff), Snackbar.LENGTH_LONG)
                        .setBackgroundTint(ContextCompat.getColor(this@ShopOwnerRequestsActivity, AppResources.color.scn_primary_dark))
                        .setTextColor(ContextCompat.getColor(this@ShopOwnerRequestsActivity, AppResources.color.scn_text_on_primary))
                        .show()
                }
                previousPendingCount = newPendingCount

                // Always hide loading indicators, then re-apply current tab filter
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
                // Stops the pull-to-refresh spinner; whether the list or the empty state shows is
                // left to filterRequests.
                swipeRefreshOwnerRequests.isRefreshing = false
                errorState.visibility = View.GONE

                filterRequests(currentFilter)
            }

            // On a read failure the error view replaces both the list and the empty state, and the
            // Retry button calls loadRequests again.
            override fun onCancelled(error: DatabaseError) {
                Log.e("DEBUG_SCN", "Database Error: ${error.message}")
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
                swipeRefreshOwnerRequests.visibility = View.GONE
                layoutEmptyState.visibility = View.GONE
                errorState.visibility = View.VISIBLE
            }
        }
        // The listener fires once with the current data and then again on every change anywhere
        // under this owner's node.
        query.addValueEventListener(requestsListener!!)
    }

    private fun processAcceptance(request: ShopRequest) {
        // Shows an error snackbar when the request carries no customer uid.
        if (request.customerUid.isEmpty()) {
            SnackUtils.error(findViewById(android.R.id.content), getString(AppResources.string.requests_error_customer))
            return
        }
    }

    /**
     * Writes the new status to both the owner's copy and the customer's copy of the order. The
     * owner write is not awaited. The success snackbar and the customer notification wait for the
     * customer write to succeed, and with an empty customer uid both are skipped after logging.
     */
    private fun updateStatus(request: ShopRequest, newStatus: String) {
        val ownerUid = shopOwnerUid ?: return
        val updates = mapOf("status" to newStatus)
        val db = FirebaseDatabase.getInstance()
        
        db.getReference("requests_by_owner").child(ownerUid).child(request.orderId).updateChildren(updates)

        if (request.customerUid.isNotEmpty()) {
            db.getReference("requests_by_customer").child(request.customerUid).child(request.orderId)
                .updateChildren(updates)
                .addOnSuccessListener {
                    SnackUtils.success(findViewById(android.R.id.content), getString(AppResources.string.requests_status_updated, newStatus))
                    // Notify customer
                    sendNotificationToCustomer(db, request, newStatus)
                }
        } else {
            Log.e("DEBUG_SCN", "Cannot update customer node: customerUid is empty")
        }

    }

    private fun sendNotificationToCustomer(db: FirebaseDatabase, request: ShopRequest, newStatus: String) {
        val shopName = request.shopName.ifEmpty { "the shop" }
        // Matching is case-sensitive, so only exact uppercase statuses get their dedicated text.
        // Anything else gets the generic update text with the raw status filled in.
        val (title, body) = when (newStatus) {
            "ACCEPTED"  -> getString(AppResources.string.notif_title_accepted) to getString(AppResources.string.notif_body_accepted, shopName)
            "REJECTED"  -> getString(AppResources.string.notif_title_rejected) to getString(AppResources.string.notif_body_rejected, shopName)
            "COMPLETED" -> getString(AppResources.string.notif_title_completed) to getString(AppResources.string.notif_body_completed, shopName)
            "CANCELLED" -> getString(AppResources.string.notif_title_cancelled) to getString(AppResources.string.notif_body_cancelled, shopName)
            else -> getString(AppResources.string.notif_title_update) to getString(AppResources.string.notif_body_update, shopName, newStatus)
        }
        // push creates a new unique child key under the customer's notifications; that key is also
        // stored inside the item as notifId.
        val notifRef = db.getReference("notifications").child(request.customerUid).push()
        val notifId = notifRef.key ?: return
        val notifItem = NotificationItem(
            notifId = notifId,
            type = "order_update",
            title = title,
            message = body,
            orderId = request.orderId,
            shopName = shopName,
            timestamp = System.currentTimeMillis(),
            read = false
        )
        notifRef.setValue(notifItem)
    }

    /**
     * Shows the given text in place of the list container.
     */
    private fun showEmptyState(title: String, subtitle: String) {
        swipeRefreshOwnerRequests.visibility = View.GONE
        layoutEmptyState.visibility = View.VISIBLE
        tvEmptyTitle.text = title
        tvEmptySubtitle.text = subtitle
    }

    /**
     * Records one outcome in two places, the all-time summary and a per-day bucket, each through
     * its own transaction. isCompleted takes priority over isAccepted, and with both false the
     * outcome counts as a rejection. The day key is formatted as yyyyMMdd from the device clock
     * and default locale.
     */
    private fun updateAnalytics(request: ShopRequest, isCompleted: Boolean, isAccepted: Boolean) {
        val ownerUid = shopOwnerUid ?: return
        val db = FirebaseDatabase.getInstance().getReference("analytics").child(ownerUid)
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val todayKey = sdf.format(Date())
        val total = request.total

        // ── Summary counters (atomic, no read-modify-write race) ──
        val summaryRef = db.child("summary")
        summaryRef.runTransaction(object : Transaction.Handler {
            // Firebase may run this handler more than once with the latest server value, so
            // counters are recomputed from currentData each time; missing counters start at 0.
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                val completed = currentData.child("completedRequests").getValue(Int::class.java) ?: 0
                val rejected  = currentData.child("rejectedRequests").getValue(Int::class.java) ?: 0
                val accepted  = currentData.child("acceptedRequests").getValue(Int::class.java) ?: 0
                val revenue   = currentData.child("totalRevenue").getValue(Double::class.java) ?: 0.0

                if (isCompleted) {
                    // For example, a completed order totalling 250.0 against a summary holding 4
                    // completed and 1000.0 revenue leaves 5 and 1250.0.
                    currentData.child("completedRequests").value = completed + 1
                    currentData.child("totalRevenue").value = revenue + total
                } else if (isAccepted) {
                    currentData.child("acceptedRequests").value = accepted + 1
                } else {
                    currentData.child("rejectedRequests").value = rejected + 1
                }
                return Transaction.success(currentData)
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {}
        })

        // ── Daily counters (atomic) ──
        val dailyRef = db.child("daily").child(todayKey)
        // The daily bucket tracks completed, revenue and accepted only; the rejected branch leaves
        // it unchanged.
        dailyRef.runTransaction(object : Transaction.Handler {
            override fun doTransaction(currentData: MutableData): Transaction.Result {
                val completed = currentData.child("completed").getValue(Int::class.java) ?: 0
                val revenue   = currentData.child("revenue").getValue(Double::class.java) ?: 0.0
                val accepted  = currentData.child("accepted").getValue(Int::class.java) ?: 0

                if (isCompleted) {
                    currentData.child("completed").value = completed + 1
                    currentData.child("revenue").value = revenue + total
                } else if (isAccepted) {
                    currentData.child("accepted").value = accepted + 1
                }
                return Transaction.success(currentData)
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {}
        })
    }

    /**
     * Removes the realtime listener so snapshots stop arriving after the views are gone. The path
     * is computed with the same "NO_UID_FOUND" fallback as loadRequests.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Detach realtime listener, from the same key that loadRequests attached it under
        val ownerUid = shopOwnerUid ?: "NO_UID_FOUND"
        requestsListener?.let { listener ->
            FirebaseDatabase.getInstance()
                .getReference("requests_by_owner")
                .child(ownerUid)
                .removeEventListener(listener)
        }
    }
}

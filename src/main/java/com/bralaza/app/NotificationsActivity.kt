/*
 * Shows the signed-in user's notifications, read once from the Realtime Database path
 * notifications/<uid>. onCreate, swipe-to-refresh and the retry button all call loadNotifications,
 * which shows a shimmer and then switches to exactly one of the list, empty or error views. Every
 * successful load with results also marks the unread entries as read in the database. Tapping an
 * entry marks it read and, if it carries an orderId, opens OrderDetailActivity.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class NotificationsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var shimmerLayout: ShimmerFrameLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var errorState: View

    override fun attachBaseContext(newBase: Context) {
        // The context returned by LocaleHelper.onAttach becomes this activity's base, so resource
        // lookups in this screen go through it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recyclerView = findViewById(R.id.recyclerNotifications)
        emptyState = findViewById(R.id.emptyState)
        shimmerLayout = findViewById(R.id.shimmerLayout)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        errorState = findViewById(R.id.errorState)
        swipeRefresh.setColorSchemeResources(R.color.scn_primary, R.color.scn_secondary)
        swipeRefresh.setOnRefreshListener {
            // Without a signed-in user there is nothing to query, so the empty state is shown and
            // showEmpty stops the spinner.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@setOnRefreshListener run { showEmpty() }
            loadNotifications(uid)
        }
        findViewById<MaterialButton>(R.id.btnRetry).setOnClickListener {
            // With no signed-in user a retry does nothing, and the error view stays on screen.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@setOnClickListener
            loadNotifications(uid)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)

        // On first open without a user, no query is made and the empty view is shown instead.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run {
            showEmpty()
            return
        }

        loadNotifications(uid)
    }

    private fun loadNotifications(uid: String) {
        // 1. Shimmer dikhao
        shimmerLayout.visibility    = View.VISIBLE
        shimmerLayout.startShimmer()

        val ref = FirebaseDatabase.getInstance().getReference("notifications").child(uid)
        // This is a one-time read, not a live listener, so new notifications appear only after a
        // refresh or retry. The query returns children in ascending timestamp order.
        ref.orderByChild("timestamp").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // 2. Shimmer band karo, asli data dikhao
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
                swipeRefresh.isRefreshing = false

                val notifs = mutableListOf<NotificationItem>()
                for (child in snapshot.children) {
                    // Children that cannot be mapped to NotificationItem come back null and are
                    // skipped, not reported as an error.
                    val n = child.getValue(NotificationItem::class.java) ?: continue
                    notifs.add(n)
                }
                // Re-sorting puts the newest first: timestamps 100, 300, 200 are shown as 300,
                // 200, 100.
                notifs.sortByDescending { it.timestamp }

                if (notifs.isEmpty()) { showEmpty(); return }

                emptyState.visibility  = View.GONE
                errorState.visibility  = View.GONE
                recyclerView.visibility = View.VISIBLE
                // A new adapter is built on every load. The tap callback passes the child
                // reference keyed by notifId, so the write on tap goes to that entry.
                recyclerView.adapter    = NotificationAdapter(notifs) { notif ->
                    onNotificationTapped(notif, ref.child(notif.notifId))
                }

                // Sabko read mark karo
                markAllRead(uid, notifs)
            }
            // Any cancelled read, for example one refused by database rules, hides the list and
            // empty views and shows the error view with its retry button.
            override fun onCancelled(error: DatabaseError) {
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                recyclerView.visibility = View.GONE
                emptyState.visibility = View.GONE
                errorState.visibility = View.VISIBLE
            }
        })
    }

    /**
     * One write per unread item: with three items of which one is unread, only that one gets
     * read=true. The items on screen keep the read values they had when loaded.
     */
    private fun markAllRead(uid: String, notifs: List<NotificationItem>) {
        val ref = FirebaseDatabase.getInstance().getReference("notifications").child(uid)
        notifs.filter { !it.read }.forEach { n ->
            ref.child(n.notifId).child("read").setValue(true)
        }
    }

    /**
     * The read flag is written on every tap, even if the item was already read or has no order.
     */
    private fun onNotificationTapped(notif: NotificationItem, ref: DatabaseReference) {
        // Read mark karo
        ref.child("read").setValue(true)

        // Order se judi notification hai to OrderDetail kholo
        if (notif.orderId.isNotEmpty()) {
            val intent = Intent(this, OrderDetailActivity::class.java).apply {
                // OrderDetailActivity must read the same "orderId" extra key.
                putExtra("orderId", notif.orderId)
            }
            startActivity(intent)
        }
    }

    /**
     * Sets all four views explicitly and stops the refresh spinner, so whichever state was showing
     * before is cleared.
     */
    private fun showEmpty() {
        shimmerLayout.stopShimmer()
        shimmerLayout.visibility   = View.GONE
        swipeRefresh.isRefreshing  = false
        recyclerView.visibility    = View.GONE
        errorState.visibility      = View.GONE
        emptyState.visibility      = View.VISIBLE
    }
}

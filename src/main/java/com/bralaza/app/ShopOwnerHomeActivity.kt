package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Calendar

/**
 * The owner's hub: live shop name and open state, request counts, today's orders and revenue,
 * low-stock and first-product cards, and the way to every owner screen. Data comes from
 * shops/{shop} and requests_by_owner/{shop}, where shop is ShopSession.resolve(uid).
 */
class ShopOwnerHomeActivity : AppCompatActivity() {

    private lateinit var tvShopName: TextView
    private lateinit var tvOwnerStatusLabel: TextView
    private lateinit var tvStatPending: TextView
    private lateinit var tvStatActive: TextView
    private lateinit var tvStatDoneToday: TextView
    private lateinit var tvTodayOrders: TextView
    private lateinit var tvTodayRevenue: TextView
    private lateinit var cardLowStockAlert: MaterialCardView
    private lateinit var cardFirstProductNudge: MaterialCardView

    private var shopRef: DatabaseReference? = null
    private var shopListener: ValueEventListener? = null
    private var ordersRef: DatabaseReference? = null
    private var ordersListener: ValueEventListener? = null

    /**
     * Request ids seen so far. Null until the first snapshot, so the requests that already exist
     * when the screen opens raise no snackbar; only ids that turn up later do.
     */
    private var knownRequestIds: MutableSet<String>? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_owner_home)
        // The stock reminder is for those who keep a shop, so only their installs schedule it.
        WeeklyReconciliationWorker.schedule(this)

        var backPressedOnce = false
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (backPressedOnce) finish() else {
                    backPressedOnce = true
                    SnackUtils.info(findViewById(android.R.id.content), getString(R.string.press_back_again))
                    // A second press within 2000 ms leaves; after that the hint shows again.
                    window.decorView.postDelayed({ backPressedOnce = false }, 2000)
                }
            }
        })

        tvShopName            = findViewById(R.id.tvShopName)
        tvOwnerStatusLabel    = findViewById(R.id.tvOwnerStatusLabel)
        tvStatPending         = findViewById(R.id.tvStatPending)
        tvStatActive          = findViewById(R.id.tvStatActive)
        tvStatDoneToday       = findViewById(R.id.tvStatDoneToday)
        tvTodayOrders         = findViewById(R.id.tvTodayOrders)
        tvTodayRevenue        = findViewById(R.id.tvTodayRevenue)
        cardLowStockAlert     = findViewById(R.id.cardLowStockAlert)
        cardFirstProductNudge = findViewById(R.id.cardFirstProductNudge)

        findViewById<MaterialButton>(R.id.btnViewProducts).setOnClickListener { open(ProductListActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnAddProduct).setOnClickListener { open(AddProductActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnVoiceAddBulk).setOnClickListener { open(BulkVoiceAddActivity::class.java) }
        findViewById<MaterialCardView>(R.id.cardMyRequests).setOnClickListener { openRequests() }
        findViewById<MaterialCardView>(R.id.cardHomeDashboardSummary)
            .setOnClickListener { open(ShopOwnerDashboardActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnMessages).setOnClickListener { open(ChatListActivity::class.java) }
        findViewById<View>(R.id.btnNotifications).setOnClickListener { open(NotificationsActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnAddStaff).setOnClickListener { open(StaffQrActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnEditShop).setOnClickListener { open(EditShopActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnProfile).setOnClickListener { open(ProfileActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnAbout).setOnClickListener { open(AboutActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnSettings).setOnClickListener { open(SettingsActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnLowStockGo).setOnClickListener { open(ProductListActivity::class.java) }
        findViewById<MaterialButton>(R.id.btnFirstProductNudge).setOnClickListener { open(AddProductActivity::class.java) }
        findViewById<TextView>(R.id.tvLogout).setOnClickListener { SettingsActivity.showSignOutDialog(this) }

        // The admin entry exists for admin accounts only.
        findViewById<MaterialButton>(R.id.btnAdminPanel).apply {
            visibility = if (AdminGate.isAdmin()) View.VISIBLE else View.GONE
            setOnClickListener { open(AdminDashboardActivity::class.java) }
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshHome).apply {
            setColorSchemeResources(R.color.scn_primary, R.color.scn_secondary)
            setOnRefreshListener { onRefreshHome(this) }
        }

        // Without a signed-in user the buttons still work but nothing loads.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val shopId = ShopSession.resolve(uid)
        syncShop(shopId)
        syncHomeData(shopId)
    }

    override fun onResume() {
        super.onResume()
        // WeeklyReconciliationWorker skips its stock reminder while this is less than a day old.
        getSharedPreferences(WeeklyReconciliationWorker.PREFS_NAME, MODE_PRIVATE).edit()
            .putLong(WeeklyReconciliationWorker.PREF_LAST_OWNER_OPEN, System.currentTimeMillis())
            .apply()
        refreshNotifBadge()
    }

    override fun onDestroy() {
        super.onDestroy()
        shopListener?.let { shopRef?.removeEventListener(it) }
        ordersListener?.let { ordersRef?.removeEventListener(it) }
    }

    private fun open(target: Class<*>) {
        startActivity(Intent(this, target))
    }

    private fun openRequests() {
        open(ShopOwnerRequestsActivity::class.java)
    }

    private fun onRefreshHome(layout: SwipeRefreshLayout) {
        // Shop and request data are live already; the badge is the one fetched value.
        refreshNotifBadge()
        layout.postDelayed({ layout.isRefreshing = false }, 800)
    }

    // ── Shop: name, open state, products ─────────────────────────────────

    private fun syncShop(shopId: String) {
        val ref = FirebaseDatabase.getInstance().getReference("shops").child(shopId)
        val listener = object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                tvShopName.text = snap.child("name").getValue(String::class.java) ?: ""
                // A shop with no stored isOpen counts as open, as everywhere else.
                val isOpen = snap.child("isOpen").getValue(Boolean::class.java) ?: true
                tvOwnerStatusLabel.text = getString(if (isOpen) R.string.owner_open else R.string.owner_closed)
                tvOwnerStatusLabel.setTextColor(ContextCompat.getColor(this@ShopOwnerHomeActivity,
                    if (isOpen) R.color.scn_status_open else R.color.scn_status_expired))

                val products = snap.child("products")
                // Same unit threshold and defaults as the inventory screen's low-stock count.
                val lowCount = products.children.count { p ->
                    val unit = p.child("unit").getValue(String::class.java) ?: "pcs"
                    (p.child("qty").getValue(Int::class.java) ?: 0) <= UnitHelper.lowStockThreshold(unit)
                }
                cardFirstProductNudge.visibility = if (products.hasChildren()) View.GONE else View.VISIBLE
                cardLowStockAlert.visibility = if (lowCount > 0) View.VISIBLE else View.GONE
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener)
        shopRef = ref
        shopListener = listener
    }

    // ── Requests: counts, today's figures, new-request snackbar ──────────

    private fun syncHomeData(shopId: String) {
        val ref = FirebaseDatabase.getInstance().getReference("requests_by_owner").child(shopId)
        val listener = object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                val startOfDay = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis

                var pending = 0
                var active = 0
                var doneToday = 0
                var ordersToday = 0
                var revenueToday = 0.0
                val ids = mutableSetOf<String>()
                snap.children.forEach { child ->
                    child.key?.let { ids.add(it) }
                    val status = child.child("status").getValue(String::class.java)?.uppercase() ?: ""
                    val timestamp = child.child("timestamp").getValue(Long::class.java) ?: 0L
                    if (timestamp >= startOfDay) ordersToday++
                    when {
                        status == "PENDING" -> pending++
                        // The requests screen's Active tab holds the same statuses.
                        status == "ACCEPTED" || status == "READY" || status.contains("PICKUP") -> active++
                        status == "COMPLETED" -> {
                            val completedAt = child.child("statusTimestamps").child("COMPLETED")
                                .getValue(Long::class.java) ?: timestamp
                            if (completedAt >= startOfDay) {
                                doneToday++
                                revenueToday += child.child("total").getValue(Double::class.java) ?: 0.0
                            }
                        }
                    }
                }

                tvStatPending.text = pending.toString()
                tvStatActive.text = active.toString()
                tvStatDoneToday.text = doneToday.toString()
                tvTodayOrders.text = ordersToday.toString()
                tvTodayRevenue.text = UnitHelper.formatPrice(revenueToday)

                val known = knownRequestIds
                if (known != null && !known.containsAll(ids)) {
                    Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.owner_new_orders_snack), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.owner_manage)) { openRequests() }
                        .show()
                }
                knownRequestIds = ids
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.addValueEventListener(listener)
        ordersRef = ref
        ordersListener = listener
    }

    // ── Notification badge ────────────────────────────────────────────────

    private fun refreshNotifBadge() = NotificationHelper.refreshUnreadBadge(findViewById(R.id.tvNotifBadge))
}

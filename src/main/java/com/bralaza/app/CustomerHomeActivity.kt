/*
 * Customer home screen: it wires each card and button to the screen it opens, asks for
 * confirmation before signing out, and exits only on a second Back press within two seconds. Each
 * time the screen resumes it refreshes the notification and active-order badges, the recently
 * viewed chips and the "my shops" chips, then attaches a Firebase child listener on this user's
 * notifications. onPause detaches that listener, and onResume attaches a new one. Firebase replays
 * every existing child to each new listener, so sessionStart and shownNotifs together keep old or
 * already shown notifications from popping up again.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class CustomerHomeActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var cardBrowseShops: MaterialCardView
    private lateinit var cardMyRequests:  MaterialCardView
    private lateinit var cardMapView:     MaterialCardView
    private lateinit var btnViewCart:     MaterialButton
    private lateinit var tvLogout:        TextView

    /**
     * Kept so stopNotifListener can remove the same listener from the same reference it was added
     * to; both are null whenever no listener is attached.
     */
    private var notifListener: ChildEventListener? = null
    private var notifRef: DatabaseReference? = null
    /**
     * Captured once, when the activity is constructed. onChildAdded drops any notification stamped
     * earlier, so the replay of older entries shows nothing; an entry with no timestamp counts as
     * 0 and is always dropped.
     */
    private val sessionStart = System.currentTimeMillis()
    /** Keys already shown by this instance, so the replay on each resume does not show them again. */
    private val shownNotifs = mutableSetOf<String>()

    /**
     * Wraps the context before it is attached, so the resources this activity loads come from the
     * context LocaleHelper returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_home)

        // A local flag captured by the callback. The first press shows a hint and arms the flag
        // for 2000 ms, and a press while it is armed finishes the activity. Example: presses at 0
        // s and 1.5 s exit; presses at 0 s and 2.5 s only show the hint twice.
        var backPressedOnce = false
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (backPressedOnce) finish() else {
                    backPressedOnce = true
                    SnackUtils.info(findViewById(android.R.id.content), getString(R.string.press_back_again))
                    window.decorView.postDelayed({ backPressedOnce = false }, 2000)
                }
            }
        })

        // The lateinit views must be assigned here, before any listener below can run; a missing
        // ID would fail at this lookup.
        auth           = FirebaseAuth.getInstance()
        cardBrowseShops = findViewById(R.id.cardBrowseShops)
        cardMyRequests  = findViewById(R.id.cardMyRequests)
        cardMapView     = findViewById(R.id.cardMapView)
        btnViewCart     = findViewById(R.id.btnViewCart)
        tvLogout        = findViewById(R.id.tvLogout)

        // Every open* handler receives the clicked view but ignores it and only starts its
        // activity.
        findViewById<View>(R.id.searchContainer).setOnClickListener { openSearch(it) }
        cardBrowseShops.setOnClickListener { openBrowseShops(it) }
        cardMyRequests.setOnClickListener  { openCustomerRequests(it) }
        cardMapView.setOnClickListener     { openMap(it) }
        findViewById<MaterialCardView>(R.id.cardMessages).setOnClickListener { openChatList(it) }
        findViewById<MaterialCardView>(R.id.cardSavedShops).setOnClickListener { openWishlist(it) }
        findViewById<View>(R.id.btnNotifications)
            .setOnClickListener { openNotifications(it) }
        btnViewCart.setOnClickListener { openCart(it) }
        findViewById<MaterialButton>(R.id.btnProfile).setOnClickListener { openProfile(it) }
        findViewById<MaterialButton>(R.id.btnAbout).setOnClickListener  { openAbout(it) }
        findViewById<MaterialButton>(R.id.btnSettings).setOnClickListener { openSettings(it) }
        tvLogout.setOnClickListener { onSignOutClicked(it) }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshHome).apply {
            setColorSchemeResources(
                R.color.scn_primary,
                R.color.scn_secondary
            )
            // Inside apply, this is the SwipeRefreshLayout itself, passed on so onRefreshHome can
            // stop its spinner.
            setOnRefreshListener { onRefreshHome(this) }
        }
    }

    /**
     * Detaching here means no in-app notification pops up while the screen is not in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        stopNotifListener()
    }

    override fun onResume() {
        super.onResume()
        refreshNotifBadge()
        refreshRecentlyViewed()
        refreshMyShops()
        refreshOrderBadge()
        // Triggered on every resume, not only at creation.
        PeriodicExpiryWorker.runOnce(this)
        // Started last, after the badge fetch, so that each notification not yet shown can
        // trigger its own badge refresh.
        startNotifListener()
    }

    private fun openSearch(view: View) {
        startActivity(Intent(this, CustomerSearchActivity::class.java))
    }

    private fun openBrowseShops(view: View) {
        startActivity(Intent(this, BrowseShopsActivity::class.java))
    }

    private fun openSettings(view: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun openCustomerRequests(view: View) {
        startActivity(Intent(this, CustomerRequestsActivity::class.java))
    }

    private fun openMap(view: View) {
        startActivity(Intent(this, MapActivity::class.java))
    }

    private fun openChatList(view: View) {
        startActivity(Intent(this, ChatListActivity::class.java))
    }

    private fun openWishlist(view: View) {
        startActivity(Intent(this, WishlistActivity::class.java))
    }

    private fun openNotifications(view: View) {
        startActivity(Intent(this, NotificationsActivity::class.java))
    }

    private fun openCart(view: View) {
        startActivity(Intent(this, CartActivity::class.java))
    }

    private fun openProfile(view: View) {
        startActivity(Intent(this, ProfileActivity::class.java))
    }

    private fun openAbout(view: View) {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    /**
     * The negative button has a null listener, so it only dismisses the dialog and nothing is
     * signed out.
     */
    private fun onSignOutClicked(view: View) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.sign_out))
            .setMessage(getString(R.string.sign_out_confirm))
            .setPositiveButton(getString(R.string.sign_out)) { _, _ -> signOutConfirmed() }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Firebase and the Google Sign-In client are both signed out, so the Google session is cleared
     * too and not just the Firebase user.
     */
    private fun signOutConfirmed() {
        FirebaseAuth.getInstance().signOut()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        GoogleSignIn.getClient(this, gso).signOut()
        val intent = Intent(this, AuthActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from AuthActivity cannot return
        // to a signed-in screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Refreshes everything onResume does except the My Shops chips and the listener. The spinner
     * is cleared at once, before the asynchronous fetches finish.
     */
    private fun onRefreshHome(layout: SwipeRefreshLayout) {
        refreshNotifBadge()
        refreshRecentlyViewed()
        refreshOrderBadge()
        layout.isRefreshing = false
    }

    // ── My Shops ──────────────────────────────────────────────────────────

    private fun refreshMyShops() {
        // Returns quietly when the layout lacks the section or no user is signed in, leaving the
        // section as it was.
        val section   = findViewById<LinearLayout>(R.id.myShopsSection) ?: return
        val container = findViewById<LinearLayout>(R.id.myShopsContainer) ?: return
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return

        FirebaseDatabase.getInstance()
            .getReference("requests_by_customer")
            .child(uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: com.google.firebase.database.DataSnapshot) {
                    // Local to the callback; one entry per shop, keyed by the shop owner's uid.
                    data class MyShopEntry(
                        val uid:       String,
                        val name:      String,
                        val market:    String,
                        var lastDate:  Long
                    )

                    val map = mutableMapOf<String, MyShopEntry>()
                    // Only COMPLETED requests count, matched case-insensitively through
                    // uppercase(); requests with a missing or empty shopOwnerUid are skipped.
                    snap.children.forEach { child ->
                        val status = child.child("status").getValue(String::class.java)?.uppercase()
                        if (status == "COMPLETED") {
                            val shopUid = child.child("shopOwnerUid").getValue(String::class.java)
                                ?.takeIf { it.isNotEmpty() } ?: return@forEach
                            val name    = child.child("shopName").getValue(String::class.java) ?: "Shop"
                            val market  = child.child("shopMarket").getValue(String::class.java) ?: ""
                            val date    = child.child("timestamp").getValue(Long::class.java) ?: 0L
                            val existing = map[shopUid]
                            // Keeps the newest completed request per shop, with its name and
                            // market. Example: requests for shop A at 100 and 300 leave one entry
                            // dated 300. Strict > means that on equal dates the first one read
                            // wins.
                            if (existing == null || date > existing.lastDate)
                                map[shopUid] = MyShopEntry(shopUid, name, market, date)
                        }
                    }
                    if (map.isEmpty()) { section.visibility = View.GONE; return }
                    section.visibility = View.VISIBLE
                    // Clears old chips so repeated resumes do not stack duplicates.
                    container.removeAllViews()
                    // Newest completion first.
                    map.values.sortedByDescending { it.lastDate }.forEach { entry ->
                        val chip = LayoutInflater.from(this@CustomerHomeActivity)
                            .inflate(R.layout.item_recent_chip, container, false)
                        chip.findViewById<TextView>(R.id.tvRecentShopName).text = entry.name
                        // Show the latest completed request's date instead of the market
                        chip.findViewById<TextView>(R.id.tvRecentShopMarket).text =
                            android.text.format.DateFormat.getDateFormat(this@CustomerHomeActivity)
                                .format(java.util.Date(entry.lastDate))
                        chip.setOnClickListener {
                            startActivity(Intent(this@CustomerHomeActivity, ShopProductsActivity::class.java).apply {
                                // Same extra keys as openRecentShop, so both paths open
                                // ShopProductsActivity the same way.
                                putExtra("SHOP_OWNER_UID", entry.uid)
                                putExtra("SHOP_NAME",      entry.name)
                                putExtra("MARKET",         entry.market)
                            })
                        }
                        container.addView(chip)
                    }
                }
                // Read errors are ignored; the section keeps whatever it showed before.
                override fun onCancelled(e: DatabaseError) {}
            })
    }

    // ── Notification badge ────────────────────────────────────────────────

    private fun refreshNotifBadge() {
        // Skipped silently when the badge view is absent.
        NotificationHelper.refreshUnreadBadge(findViewById(R.id.tvNotifBadge) ?: return)
    }

    // ── Active-order badge ────────────────────────────────────────────────

    private fun refreshOrderBadge() {
        val uid   = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val badge = findViewById<TextView>(R.id.tvOrderBadge) ?: return
        // A one-shot fetch of all this customer's requests; with no failure listener, a failed
        // fetch leaves the badge unchanged.
        FirebaseDatabase.getInstance()
            .getReference("requests_by_customer").child(uid).get()
            .addOnSuccessListener { snap ->
                val active = snap.children.count { child ->
                    val status = child.child("status").getValue(String::class.java)?.uppercase() ?: ""
                    // Only PENDING or ACCEPTED count as active, any case; a missing status becomes
                    // "" and is not counted.
                    status == "PENDING" || status == "ACCEPTED"
                }
                if (active > 0) {
                    badge.visibility = View.VISIBLE
                    // Caps the text at two characters. Example: 12 active gives "9+", 3 gives "3",
                    // and 0 hides the badge.
                    badge.text = if (active > 9) "9+" else active.toString()
                } else {
                    badge.visibility = View.GONE
                }
            }
    }

    // ── Recently viewed ───────────────────────────────────────────────────

    private fun refreshRecentlyViewed() {
        val section   = findViewById<LinearLayout>(R.id.recentlyViewedSection) ?: return
        val container = findViewById<LinearLayout>(R.id.recentShopsContainer) ?: return
        // Read synchronously; chips appear in the order getAll returns.
        val recent = RecentlyViewedManager.getAll(this)
        if (recent.isEmpty()) { section.visibility = View.GONE; return }
        section.visibility = View.VISIBLE
        // Rebuilt from scratch on each call so chips are not duplicated.
        container.removeAllViews()
        recent.forEach { shop ->
            val chip = LayoutInflater.from(this)
                .inflate(R.layout.item_recent_chip, container, false)
            chip.findViewById<TextView>(R.id.tvRecentShopName).text   = shop.name
            chip.findViewById<TextView>(R.id.tvRecentShopMarket).text = shop.market
            chip.setOnClickListener {
                openRecentShop(shop)
            }
            container.addView(chip)
        }
    }

    private fun openRecentShop(shop: RecentlyViewedManager.RecentShop) {
        startActivity(Intent(this, ShopProductsActivity::class.java).apply {
            putExtra("SHOP_OWNER_UID", shop.uid)
            putExtra("SHOP_NAME",      shop.name)
            putExtra("MARKET",         shop.market)
        })
    }

    // ── Foreground notification listener ─────────────────────────────────

    private fun startNotifListener() {
        // With no signed-in user nothing is attached, and notifRef stays null.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val ref = FirebaseDatabase.getInstance().getReference("notifications").child(uid)
        val listener = object : ChildEventListener {
            // Fires once for every existing child when attached and then for each new child, so
            // both filters below are needed.
            override fun onChildAdded(snap: DataSnapshot, prev: String?) {
                val ts = snap.child("timestamp").getValue(Long::class.java) ?: 0L
                if (ts < sessionStart) return
                // add() returns false for a key already shown. The key is recorded before the
                // title check, so an entry without a title is marked as shown and never tried
                // again.
                if (!shownNotifs.add(snap.key ?: return)) return
                val title   = snap.child("title").getValue(String::class.java) ?: return
                val message = snap.child("message").getValue(String::class.java) ?: ""
                val orderId = snap.child("orderId").getValue(String::class.java) ?: ""
                NotificationHelper.showPublic(this@CustomerHomeActivity, title, message, orderId)
                // Refreshes the badge after each notification that is actually shown.
                refreshNotifBadge()
            }
            // Only additions matter; edits, removals, moves and errors are ignored.
            override fun onChildChanged(snap: DataSnapshot, prev: String?) {}
            override fun onChildRemoved(snap: DataSnapshot) {}
            override fun onChildMoved(snap: DataSnapshot, prev: String?) {}
            override fun onCancelled(err: DatabaseError) {}
        }
        // Stored so stopNotifListener can detach exactly this listener.
        ref.addChildEventListener(listener)
        notifRef      = ref
        notifListener = listener
    }

    private fun stopNotifListener() {
        // Removes from Firebase only when a listener was stored. Both fields are then cleared so
        // the next start attaches fresh.
        notifListener?.let { notifRef?.removeEventListener(it) }
        notifListener = null
        notifRef      = null
    }

}

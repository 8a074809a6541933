/*
 * Shows one shop's available products and its live details, using the owner uid, name, market and
 * distance passed in the launching intent. onCreate records the visit, builds the toolbar, list
 * and refresh control, then starts separate one-time Realtime Database reads of the shop node and
 * its products subtree. Product results refill the shared productList in place and swap the
 * shimmer placeholder for the list, the empty view or the error view. The shop read fills the
 * status badge, hours, call, announcement, follow and share controls, and a second read of the
 * same node fills the reviews banner.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase

class ShopProductsActivity : BaseCustomerActivity() {

    private lateinit var adapter: ProductAdapter
    private lateinit var shimmerLayoutProducts: ShimmerFrameLayout
    private lateinit var swipeRefreshProducts: SwipeRefreshLayout
    private lateinit var errorState: View
    private lateinit var emptyStateProducts: View
    private lateinit var shopOwnerUid: String
    private lateinit var shopName: String
    private lateinit var market: String
    /**
     * -1.0 marks an unknown distance; the toolbar shows a distance only when it is strictly
     * between 0 and 1000.
     */
    private var distance: Double = -1.0
    /**
     * The adapter holds this same list instance, so loads must clear and refill it rather than
     * assign a new list.
     */
    private val productList = mutableListOf<ProductResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_products)

        // Every database path needs the owner uid, so without it the activity finishes before any
        // view is set up.
        shopOwnerUid = intent.getStringExtra("SHOP_OWNER_UID") ?: run { finish(); return }
        shopName     = intent.getStringExtra("SHOP_NAME") ?: "Shop"
        market       = intent.getStringExtra("MARKET") ?: ""
        distance     = intent.getDoubleExtra("DISTANCE", -1.0)

        RecentlyViewedManager.add(this, shopOwnerUid, shopName, market)

        // For example, 2.345 gives "Shop · 2.3 km away", while 0, -1.0 or 1500 show only the name.
        // The format follows the default locale, so the decimal mark can be a comma.
        val subtitle = if (distance > 0 && distance < 1000) {
            val distText = "%.1f".format(distance)
            "$shopName · $distText km away"
        } else {
            shopName
        }
        setupToolbar(subtitle)

        // Reviews summary banner
        val reviewsBanner = findViewById<LinearLayout>(R.id.reviewsBanner)
        val reviewsSummary = findViewById<TextView>(R.id.tvReviewsSummary)
        reviewsBanner.setOnClickListener { openShopReviews() }
        // The summary text is replaced only when the shop has at least one review; otherwise the
        // layout's own text stays.
        FirebaseDatabase.getInstance().getReference("shops").child(shopOwnerUid).get()
            .addOnSuccessListener { applyReviewSummary(reviewsSummary, it) }

        // Inside apply, adapter resolves to the RecyclerView's property, and also copies that same
        // adapter into the activity field.
        findViewById<RecyclerView>(R.id.recyclerViewProducts).apply {
            layoutManager = LinearLayoutManager(this@ShopProductsActivity)
            adapter = ProductAdapter(productList) { showProductDetails(it) }
        }.also { adapter = it.adapter as ProductAdapter }

        shimmerLayoutProducts = findViewById(R.id.shimmerLayoutProducts)
        swipeRefreshProducts = findViewById(R.id.swipeRefreshProducts)
        errorState = findViewById(R.id.errorState)
        emptyStateProducts = findViewById(R.id.emptyStateProducts)

        // The shimmer runs until the first product read succeeds or fails.
        shimmerLayoutProducts.startShimmer()
        swipeRefreshProducts.setColorSchemeResources(
            R.color.scn_primary,
            R.color.scn_secondary
        )
        // Pull-to-refresh repeats the same one-time read, and both result paths clear the spinner.
        swipeRefreshProducts.setOnRefreshListener { loadProducts() }

        loadProducts()
        loadShopInfo()
    }

    /**
     * get() fetches once rather than listening, so product changes appear only after a refresh or
     * on reopening.
     */
    private fun loadProducts() {
        FirebaseDatabase.getInstance()
            .getReference("shops")
            .child(shopOwnerUid)
            .child("products")
            .get()
            .addOnSuccessListener { snapshot -> applyProductSnapshot(snapshot) }
            .addOnFailureListener { e -> showProductsError(e) }
    }

    private fun applyProductSnapshot(snapshot: DataSnapshot) {
        productList.clear()
        // Entries without a key, that fail to deserialize or are marked unavailable are skipped.
        // Kept entries get the shop context from the intent, so the detail sheet needs no further
        // read.
        for (child in snapshot.children) {
            val product = child.getValue(ProductResult::class.java)
            val productId = child.key ?: continue
            if (product == null || !product.available) continue
            product.productId = productId
            product.shopOwnerUid = shopOwnerUid
            product.shopName = shopName
            product.market = market
            product.distance = distance
            productList.add(product)
        }
        // The whole list was rebuilt, so the full data set is re-notified.
        adapter.notifyDataSetChanged()
        shimmerLayoutProducts.stopShimmer()
        shimmerLayoutProducts.visibility = View.GONE
        swipeRefreshProducts.visibility = View.VISIBLE
        swipeRefreshProducts.isRefreshing = false
        errorState.visibility = View.GONE
        // If, for example, all three children have available set to false, the list stays empty
        // and the empty view is shown.
        emptyStateProducts.visibility = if (productList.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Only the loading indicators are stopped and the error view is shown; a later successful
     * refresh hides it again in applyProductSnapshot.
     */
    private fun showProductsError(e: Exception) {
        shimmerLayoutProducts.stopShimmer()
        shimmerLayoutProducts.visibility = View.GONE
        swipeRefreshProducts.isRefreshing = false
        errorState.visibility = View.VISIBLE
    }

    /**
     * The views are looked up here and passed into the callback.
     */
    private fun loadShopInfo() {
        val badge        = findViewById<TextView>(R.id.tvStoreStatusBadge)
        val hours        = findViewById<TextView>(R.id.tvStoreHours)
        val btnCall      = findViewById<MaterialButton>(R.id.btnCallShop)
        val announcementBanner = findViewById<LinearLayout>(R.id.announcementBanner)
        val tvAnnouncement     = findViewById<TextView>(R.id.tvAnnouncement)
        val global       = FirebaseDatabase.getInstance().getReference("shops")

        // One-time read of the shop node
        global.child(shopOwnerUid).get().addOnSuccessListener { snapshot ->
            applyShopInfo(badge, hours, btnCall, announcementBanner, tvAnnouncement, snapshot)
        }
    }

    private fun applyShopInfo(
        badge: TextView,
        hours: TextView,
        btnCall: MaterialButton,
        announcementBanner: LinearLayout,
        tvAnnouncement: TextView,
        snapshot: DataSnapshot
    ) {
        // A missing isOpen counts as open. Missing strings become empty, which keeps their
        // controls in the layout's default state.
        val isOpen    = snapshot.child("isOpen").getValue(Boolean::class.java) ?: true
        val openTime  = snapshot.child("openTime").getValue(String::class.java) ?: ""
        val closeTime = snapshot.child("closeTime").getValue(String::class.java) ?: ""
        val phone     = snapshot.child("phone").getValue(String::class.java) ?: ""
        val announcement = snapshot.child("announcement").getValue(String::class.java) ?: ""

        badge.text = getString(if (isOpen) R.string.status_dot_open else R.string.status_dot_closed)
        badge.setTextColor(ContextCompat.getColor(this, if (isOpen) R.color.scn_status_open else R.color.scn_status_expired))

        // Hours appear only when both ends are present, e.g. "09:00 – 18:00".
        if (openTime.isNotEmpty() && closeTime.isNotEmpty()) {
            hours.text = "$openTime – $closeTime"
            hours.visibility = View.VISIBLE
        }
        if (phone.isNotEmpty()) {
            btnCall.visibility = View.VISIBLE
            btnCall.setOnClickListener { dialShop(phone) }
        }
        // isNotBlank hides the banner for whitespace-only text as well as for empty text.
        if (announcement.isNotBlank()) {
            tvAnnouncement.text = announcement.trim()
            announcementBanner.visibility = View.VISIBLE
        } else {
            announcementBanner.visibility = View.GONE
        }

        val btnFollow = findViewById<MaterialButton>(R.id.btnFollowShop)
        // Following needs a signed-in user. The FollowManager callback's label update is posted
        // with runOnUiThread.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid != null) {
            FollowManager.isFollowing(shopOwnerUid, uid) { isFollowing ->
                runOnUiThread {
                    btnFollow.text = if (isFollowing) "✔ Following" else "🔔 Follow"
                }
            }
            btnFollow.setOnClickListener { toggleFollow(uid, btnFollow) }
        } else {
            btnFollow.visibility = View.GONE
        }

        val btnShare = findViewById<MaterialButton>(R.id.btnShareShop)
        // Sharing uses the name and market stored in the database and falls back to the intent
        // values when they are absent.
        val liveName = snapshot.child("name").getValue(String::class.java) ?: shopName
        val liveMarket = snapshot.child("market").getValue(String::class.java) ?: market
        btnShare.setOnClickListener {
            shareShop(liveName, liveMarket)
        }
    }

    /**
     * The label follows the state reported after the toggle, and a 60 ms vibration follows it.
     */
    private fun toggleFollow(uid: String, btn: MaterialButton) {
        FollowManager.toggle(shopOwnerUid, uid) { isFollowing ->
            // View updates are dispatched to the UI thread
            runOnUiThread {
                btn.text = if (isFollowing) "✔ Following" else "🔔 Follow"
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }

    /**
     * The message is sent as plain text through the system chooser, so the user picks the target
     * app.
     */
    private fun shareShop(name: String, market: String) {
        val msg = "🛒 Check out $name on Loco Sort! They're at $market. Browse their products and order directly in the app."
        val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, msg) }
        startActivity(Intent.createChooser(intent, "Share Shop"))
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    private fun dialShop(phone: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    private fun applyReviewSummary(tv: TextView, snapshot: DataSnapshot) {
        // Returns early when the node cannot be read as a Shop or has no reviews. Example:
        // avgRating 4.5 with reviewCount 1 passes 4.5, 1 and "review" to the format string.
        val shop = snapshot.getValue(Shop::class.java) ?: return
        if (shop.reviewCount <= 0) return
        val countStr = if (shop.reviewCount == 1) getString(R.string.review_count_one) else getString(R.string.review_count_fmt, shop.reviewCount)
        tv.text = getString(R.string.review_summary_fmt, shop.avgRating, shop.reviewCount, if (shop.reviewCount == 1) "review" else "reviews")
    }

    private fun showProductDetails(product: ProductResult) {
        ProductBottomSheetDialog(this, product).show()
    }

    /**
     * Only the owner uid and name are forwarded to the reviews screen.
     */
    private fun openShopReviews() {
        startActivity(Intent(this, ShopReviewsActivity::class.java).apply {
            putExtra("SHOP_OWNER_UID", shopOwnerUid)
            putExtra("SHOP_NAME", shopName)
        })
    }
}

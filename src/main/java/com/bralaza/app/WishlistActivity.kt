/*
 * Shows the shops whose ids are stored in the local wishlist, reading each shop record from
 * Firebase Realtime Database under "shops". onCreate connects the toolbar, pull-to-refresh and
 * retry button to loadWishlist, which starts one single-shot read per id. The callbacks share
 * shopList, hadErrors and a counter, and whichever finishes last calls onAllLoaded. That method
 * picks the error, empty or list view, and tapping a shop opens ShopProductsActivity with its
 * owner uid, name and market.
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

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DatabaseError

class WishlistActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var shimmerLayout: com.facebook.shimmer.ShimmerFrameLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var errorState: View
    private val shopList = mutableListOf<Shop>()
    private var hadErrors = false

    override fun attachBaseContext(newBase: Context) {
        // Resources for this screen are resolved through the context LocaleHelper.onAttach
        // returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppResources.layout.activity_wishlist)

        val toolbar = findViewById<MaterialToolbar>(AppResources.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recyclerView = findViewById(AppResources.id.recyclerWishlist)
        emptyState = findViewById(AppResources.id.emptyState)
        shimmerLayout = findViewById(AppResources.id.shimmerLayout)

        swipeRefresh = findViewById(AppResources.id.swipeRefresh)
        swipeRefresh.setColorSchemeResources(AppResources.color.scn_primary, AppResources.color.scn_secondary)
        swipeRefresh.setOnRefreshListener { loadWishlist() }
        errorState = findViewById(AppResources.id.errorState)
        findViewById<MaterialButton>(AppResources.id.btnRetry).setOnClickListener { loadWishlist() }

        recyclerView.layoutManager = LinearLayoutManager(this)
        loadWishlist()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the existing rows on return without fetching again; before the first load
        // finishes there is no adapter and this does nothing.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    // Fetches every wishlisted shop; onAllLoaded runs once all requests have finished.
    private fun loadWishlist() {
        // The stored ids are copied into a list so the loop and total work on a fixed snapshot.
        val wishlistUids = WishlistManager.getAll(this).toList()

        if (wishlistUids.isEmpty()) {
            showEmpty()
            return
        }

        shimmerLayout.visibility = View.VISIBLE
        shimmerLayout.startShimmer()
        // Cleared before the requests start so a refresh replaces the previous results instead of
        // appending to them.
        shopList.clear()
        hadErrors = false

        val total = wishlistUids.size
        var loaded = 0

        for (uid in wishlistUids) {
            com.google.firebase.database.FirebaseDatabase.getInstance()
                .getReference("shops")
                .child(uid)
                .addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
                    override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                        // A missing record gives null and is skipped but still counted, so a
                        // deleted shop does not stall the load.
                        snapshot.getValue(Shop::class.java)?.let {
                            // The database key is written into the object so the click handler can
                            // pass it on.
                            it.uid = uid
                            shopList.add(it)
                        }
                        if (++loaded == total) onAllLoaded()
                    }
                    override fun onCancelled(error: DatabaseError) {
                        hadErrors = true
                        if (++loaded == total) onAllLoaded()
                    }
                })
        }
    }

    /**
     * Example: with three ids where one read finds a shop, one finds no record and one is
     * cancelled, shopList holds one shop and hadErrors is true, so the list is shown; with no shop
     * found, the error state takes priority over the empty state.
     */
    private fun onAllLoaded() {
        shimmerLayout.stopShimmer()
        shimmerLayout.visibility = View.GONE
        swipeRefresh.isRefreshing = false

        // Show error state if loading failed and no data recovered
        if (shopList.isEmpty() && hadErrors) {
            recyclerView.visibility = View.GONE
            emptyState.visibility = View.GONE
            errorState.visibility = View.VISIBLE
            return
        }
        // Reached when no read was cancelled but none found a record.
        if (shopList.isEmpty()) {
            showEmpty()
            return
        }

        emptyState.visibility = View.GONE
        errorState.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE

        // A new adapter over shopList is built after every completed load.
        recyclerView.adapter = ShopAdapter(shopList) { shop ->
            val intent = Intent(this, ShopProductsActivity::class.java).apply {
                putExtra("SHOP_OWNER_UID", shop.uid)
                putExtra("SHOP_NAME", shop.name)
                putExtra("MARKET", shop.market)
            }
            startActivity(intent)
        }
    }

    // Hides the loading indicators, the list and the error state, and shows the empty state.
    private fun showEmpty() {
        shimmerLayout.stopShimmer()
        shimmerLayout.visibility = View.GONE
        swipeRefresh.isRefreshing = false
        recyclerView.visibility = View.GONE
        errorState.visibility = View.GONE
        emptyState.visibility = View.VISIBLE
    }
}

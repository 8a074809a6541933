/*
 * Lets a customer search products by name across every shop stored under the Firebase "shops"
 * node, keeping only shops within a radius of the device's last known location. searchProducts
 * reads all shops once and fills shopMetaCache and allSearchResults. applyCategoryFilter then
 * copies the chosen category into productList, and rebuildGroups groups those products by shop
 * into searchGroups, sorts them by currentSort and calls notifyDataSetChanged. searchGroups is the
 * list given to the adapter, and it is cleared and refilled in place each time. Recent queries are
 * kept in shared preferences, and a floating cart bar follows CartManager through a listener added
 * in onCreate and removed in onDestroy.
 */
package com.bralaza.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class CustomerSearchActivity : AppCompatActivity() {

    companion object {
        /**
         * Sent with the permission request and checked again in onRequestPermissionsResult, so
         * that a result for any other code is treated as a refusal.
         */
        private const val LOCATION_PERMISSION_REQUEST = 200
    }

    private lateinit var etSearch: TextInputEditText
    private lateinit var btnSearch: ImageButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmptyState: LinearLayout
    private lateinit var tvLocationWarning: TextView
    private lateinit var chipCategoryContainer: LinearLayout
    private lateinit var historyScroll: HorizontalScrollView
    private lateinit var chipSearchHistoryContainer: LinearLayout

    /**
     * Subset of allSearchResults that matches selectedCategory; it is rebuilt from scratch on each
     * filter change and is the list that sorting regroups.
     */
    private val productList = mutableListOf<ProductResult>()
    /**
     * Every available product from the latest search whose name matches and whose shop is within
     * range, before any category filter.
     */
    private val allSearchResults = mutableListOf<ProductResult>()
    private val searchGroups = mutableListOf<SearchShopGroup>()
    /**
     * Keyed by shop key, with one entry for every shop read in a search, including shops that had
     * no matching product.
     */
    private val shopMetaCache = mutableMapOf<String, ShopMeta>()

    /**
     * Per-shop values read once per search. distance is 0.0 when the user's or the shop's
     * coordinates are missing.
     */
    data class ShopMeta(
        val name: String,
        val market: String,
        val distance: Double,
        val avgRating: Float,
        val reviewCount: Int,
        val isOpen: Boolean,
        val imageUrl: String
    )
    /**
     * Matched exactly against the chip label when highlighting, but case-insensitively against
     * product categories when filtering. "All" turns the filter off.
     */
    private var selectedCategory = "All"

    private lateinit var adapter: SearchResultAdapter
    private lateinit var floatingCartBar: MaterialCardView
    private lateinit var tvCartCount: TextView
    private lateinit var tvCartTotal: TextView
    private lateinit var llSortChips: android.view.ViewGroup
    private lateinit var llRadiusRow: android.view.ViewGroup
    private lateinit var sliderRadius: Slider
    private lateinit var tvRadiusLabel: TextView
    private lateinit var btnSortDistance: MaterialButton
    private lateinit var btnSortName: MaterialButton
    private lateinit var btnSortPrice: MaterialButton

    /**
     * Both stay null until a last location arrives. A search before that gives every shop distance
     * 0.0, so no radius limit applies.
     */
    private var userLat: Double? = null
    private var userLon: Double? = null
    private var currentSort = "distance" // "distance" | "name" | "price"
    /**
     * Read only when search results arrive, so moving the slider changes nothing until the next
     * search.
     */
    private var searchRadiusKm: Double = 10.0
    /**
     * Incremented by each search. Each database callback compares it with the value it captured
     * and drops its response if a newer search has started.
     */
    private var searchSeq = 0

    /**
     * Kept in a field so that the same function object is passed to both addListener and
     * removeListener.
     */
    private val cartListener: () -> Unit = { updateCartBar() }

    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_search)

        etSearch = findViewById(R.id.etSearch)
        btnSearch = findViewById(R.id.btnSearch)
        recyclerView = findViewById(R.id.recyclerViewProducts)
        progressBar = findViewById(R.id.progressBar)
        layoutEmptyState = findViewById(R.id.tvEmptyState)
        tvLocationWarning = findViewById(R.id.tvLocationWarning)
        chipCategoryContainer = findViewById(R.id.chipCategoryContainer)
        historyScroll = findViewById(R.id.historyScroll)
        chipSearchHistoryContainer = findViewById(R.id.chipSearchHistoryContainer)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // Tapping a product opens its bottom sheet, and tapping a shop header starts
        // ShopProductsActivity for that group.
        adapter = SearchResultAdapter(searchGroups,
            onProductClick = { product -> showProductSheet(product) },
            onShopClick = { group -> openShop(group) }
        )
        recyclerView.adapter = adapter

        // Cart floating bar
        floatingCartBar = findViewById(R.id.floatingCartBar)
        tvCartCount = findViewById(R.id.tvCartCount)
        tvCartTotal = findViewById(R.id.tvCartTotal)
        floatingCartBar.setOnClickListener { openCart() }
        // Registers the listener, then refreshes once right away so the bar matches the cart
        // before any change is reported.
        CartManager.addListener(cartListener)
        updateCartBar()

        // These run before the sort and radius views are looked up below. That is safe because
        // applyCategoryFilter, which uses them, only runs from clicks or callbacks after onCreate
        // returns.
        setupCategoryChips()
        buildHistoryChips()
        requestLocation()

        llSortChips = findViewById(R.id.llSortChips)
        llRadiusRow = findViewById(R.id.llRadiusRow)
        sliderRadius = findViewById(R.id.sliderRadius)
        tvRadiusLabel = findViewById(R.id.tvRadiusLabel)
        btnSortDistance = findViewById(R.id.btnSortDistance)
        btnSortName = findViewById(R.id.btnSortName)
        btnSortPrice = findViewById(R.id.btnSortPrice)

        btnSortDistance.setOnClickListener { setSort("distance") }
        btnSortName.setOnClickListener { setSort("name") }
        btnSortPrice.setOnClickListener { setSort("price") }

        // Only stores the radius and updates the label; results already on screen are not filtered
        // again.
        sliderRadius.addOnChangeListener { _, value, _ ->
            searchRadiusKm = value.toDouble()
            tvRadiusLabel.text = "${value.toInt()} km"
        }

        // Marks "distance", the default sort, as selected.
        updateSortChipHighlights()

        // A blank or whitespace-only query shows a field error and starts no search.
        btnSearch.setOnClickListener {
            val query = etSearch.text.toString().trim()
            if (query.isNotEmpty()) searchProducts(query)
            else etSearch.error = getString(R.string.error_enter_product_name)
        }

        // Returning true consumes only the search action. Any other IME action returns false and
        // is left to default handling.
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = etSearch.text.toString().trim()
                if (query.isNotEmpty()) {
                    // Dismiss keyboard before searching
                    val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                    imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
                    searchProducts(query)
                } else {
                    etSearch.error = getString(R.string.error_enter_product_name)
                }
                true
            } else false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops CartManager from calling updateCartBar on views of a destroyed activity.
        CartManager.removeListener(cartListener)
    }

    // ── Category Chips ────────────────────────────────────────────────────

    private fun setupCategoryChips() {
        // "All" is always the first chip, followed by the shared category list in its given order.
        val cats = listOf("All") + AddProductActivity.CATEGORIES
        chipCategoryContainer.removeAllViews()
        cats.forEach { cat ->
            // Button style attribute
            val btn = MaterialButton(
                this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            )
            btn.text = cat
            btn.textSize = 12f
            btn.isAllCaps = false
            btn.letterSpacing = 0f
            // Horizontal padding is in raw pixels, while height, corner radius and margin are
            // scaled by density. For example, 34 dp at density 2.0 gives 68 px.
            btn.setPadding(24, 0, 24, 0)
            // The View-level minimum is zeroed so that the 34 dp text-view minimum set next
            // decides the chip height.
            btn.minimumHeight = 0
            btn.minHeight = (34 * btn.resources.displayMetrics.density).toInt()
            btn.cornerRadius = (17 * btn.resources.displayMetrics.density).toInt()
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = (8 * btn.resources.displayMetrics.density).toInt()
            }
            btn.layoutParams = lp
            // Filters the results already loaded; no new database read takes place.
            btn.setOnClickListener {
                selectedCategory = cat
                highlightCategoryChips()
                applyCategoryFilter()
            }
            chipCategoryContainer.addView(btn)
        }
        // Colours the chips for the current selection, which is "All" on first build.
        highlightCategoryChips()
    }

    private fun highlightCategoryChips() {
        val primaryColor = ContextCompat.getColor(this, R.color.scn_primary)
        val whiteColor   = ContextCompat.getColor(this, R.color.scn_surface)
        val lightColor   = ContextCompat.getColor(this, R.color.scn_primary_light)
        for (i in 0 until chipCategoryContainer.childCount) {
            // Children that are not MaterialButtons are skipped, not cast.
            val btn = chipCategoryContainer.getChildAt(i) as? MaterialButton ?: continue
            val isSelected = btn.text.toString() == selectedCategory
            if (isSelected) {
                btn.backgroundTintList = ColorStateList.valueOf(primaryColor)
                btn.setTextColor(Color.WHITE)
                btn.strokeColor = ColorStateList.valueOf(primaryColor)
            } else {
                btn.backgroundTintList = ColorStateList.valueOf(whiteColor)
                btn.setTextColor(primaryColor)
                btn.strokeColor = ColorStateList.valueOf(lightColor)
            }
        }
    }

    /**
     * Example: with 6 results, 2 of them "Dairy", choosing the "dairy" chip label would also keep
     * both, because the comparison ignores case.
     */
    private fun applyCategoryFilter() {
        productList.clear()
        if (selectedCategory == "All") {
            productList.addAll(allSearchResults)
        } else {
            productList.addAll(allSearchResults.filter {
                it.category.equals(selectedCategory, ignoreCase = true)
            })
        }
        rebuildGroups(productList)
        // When both lists are empty, no visibility is changed here; onDataChange shows the empty
        // state itself after calling this.
        if (productList.isEmpty() && allSearchResults.isNotEmpty()) {
            layoutEmptyState.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            llSortChips.visibility = View.GONE
        } else if (productList.isNotEmpty()) {
            layoutEmptyState.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            llSortChips.visibility = View.VISIBLE
            llRadiusRow.visibility = View.VISIBLE
        }
    }

    // ── Search History ────────────────────────────────────────────────────

    private fun getPrefs() = getSharedPreferences("scn_search", MODE_PRIVATE)

    private fun loadSearchHistory(): MutableList<String> {
        val raw = getPrefs().getString("history", "") ?: ""
        return if (raw.isEmpty()) mutableListOf()
        else raw.split("\u001f").filter { it.isNotBlank() }.toMutableList()
    }

    /**
     * Moves the query to the front and keeps five entries. From [a,b,c,d,e], searching c gives
     * [c,a,b,d,e] and searching f gives [f,a,b,c,d]. Matching uses exact, case-sensitive equality.
     */
    private fun saveSearchQuery(query: String) {
        val list = loadSearchHistory()
        list.remove(query)
        list.add(0, query)
        val trimmed = list.take(5)
        getPrefs().edit()
            .putString("history", trimmed.joinToString("\u001f"))
            .apply()
    }

    /**
     * Hides the row when there is no history. Otherwise it rebuilds every chip, newest first, with
     * the same outlined look as an unselected category chip.
     */
    private fun buildHistoryChips() {
        val history = loadSearchHistory()
        if (history.isEmpty()) {
            historyScroll.visibility = View.GONE
            return
        }
        historyScroll.visibility = View.VISIBLE
        chipSearchHistoryContainer.removeAllViews()
        val primaryColor = ContextCompat.getColor(this, R.color.scn_primary)
        val whiteColor   = ContextCompat.getColor(this, R.color.scn_surface)
        val lightColor   = ContextCompat.getColor(this, R.color.scn_primary_light)
        val density = resources.displayMetrics.density
        history.forEach { term ->
            // Button style attribute
            val btn = MaterialButton(
                this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            ).apply {
                text = "🕐 $term"
                textSize = 12f
                isAllCaps = false
                letterSpacing = 0f
                setPadding(24, 0, 24, 0)
                minimumHeight = 0
                minHeight = (34 * density).toInt()
                cornerRadius = (17 * density).toInt()
                backgroundTintList = ColorStateList.valueOf(whiteColor)
                setTextColor(primaryColor)
                strokeColor = ColorStateList.valueOf(lightColor)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * density).toInt() }
                // Calls searchProducts directly without the blank check, because loadSearchHistory
                // never returns blank terms. The search moves this term to the front and rebuilds
                // the row.
                setOnClickListener {
                    etSearch.setText(term)
                    searchProducts(term)
                }
            }
            chipSearchHistoryContainer.addView(btn)
        }
    }

    // ── Haversine ─────────────────────────────────────────────────────────

    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine great-circle distance in kilometres with an Earth radius of 6371 km. Latitudes
        // 10.0 and 11.0 at the same longitude give 6371 × π/180 ≈ 111.2 km.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return 6371.0 * c
    }

    // ── Location ──────────────────────────────────────────────────────────

    private fun requestLocation() {
        // Without permission it only asks and returns; the location is fetched later from
        // onRequestPermissionsResult if access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
            return
        }
        getUserLocation()
    }

    /**
     * Both callers reach this only after the permission check passes or the request is granted.
     */
    @SuppressLint("MissingPermission")
    private fun getUserLocation() {
        // Uses the cached last fix, which can be null when none exists; that case shows the
        // warning instead of waiting for a new fix.
        LocationServices.getFusedLocationProviderClient(this)
            .lastLocation
            .addOnSuccessListener { location: Location? ->
                if (location != null) {
                    userLat = location.latitude
                    userLon = location.longitude
                    tvLocationWarning.visibility = View.GONE
                } else {
                    showLocationWarning()
                }
            }
            .addOnFailureListener { _: Exception -> showLocationWarning() }
    }

    private fun showLocationWarning() {
        tvLocationWarning.visibility = View.VISIBLE
        tvLocationWarning.text = getString(R.string.search_location_unavailable)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request (empty results), a denial or any other request code all end in the
        // location warning.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation()
        } else {
            showLocationWarning()
        }
    }

    // ── Search ────────────────────────────────────────────────────────────

    private fun searchProducts(query: String) {
        // The query is saved and the history rebuilt before the read, so a search that fails or
        // finds nothing still appears in history.
        saveSearchQuery(query)
        buildHistoryChips()
        progressBar.visibility = View.VISIBLE
        layoutEmptyState.visibility = View.GONE
        recyclerView.visibility = View.GONE
        // Every result list and the shop cache are cleared before the asynchronous read starts, and
        // a response that arrives after a newer search started is dropped. This stops a second
        // search from adding rows to the results of the first one.
        val seq = ++searchSeq
        productList.clear()
        allSearchResults.clear()
        searchGroups.clear()
        shopMetaCache.clear()
        adapter.notifyDataSetChanged()

        // Downloads the whole shops node, products included, once per search; all matching and
        // radius filtering happens on the device.
        FirebaseDatabase.getInstance().reference.child("shops")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    // After a failure the lists stay empty and the results view stays hidden; only
                    // the spinner is removed.
                    if (seq != searchSeq) return
                    progressBar.visibility = View.GONE
                    SnackUtils.error(findViewById(android.R.id.content),
                        getString(R.string.error_search_failed, error.message))
                }

                override fun onDataChange(snapshot: DataSnapshot) {
                    if (seq != searchSeq) return
                    for (shopSnap in snapshot.children) {
                        val shopId = shopSnap.key ?: continue
                        // Prefers "name", then "shopName", then the literal "Shop". isOpen
                        // defaults to true and rating and review count default to 0 when missing.
                        val shopName = shopSnap.child("name").getValue(String::class.java)
                            ?: shopSnap.child("shopName").getValue(String::class.java)
                            ?: "Shop"
                        val market = shopSnap.child("market").getValue(String::class.java) ?: ""
                        val shopLat = shopSnap.child("latitude").getValue(Double::class.java)
                        val shopLon = shopSnap.child("longitude").getValue(Double::class.java)
                        val avgRating = shopSnap.child("avgRating").getValue(Float::class.java) ?: 0f
                        val reviewCount = shopSnap.child("reviewCount").getValue(Int::class.java) ?: 0
                        val isOpen     = shopSnap.child("isOpen").getValue(Boolean::class.java) ?: true
                        val imageUrl   = shopSnap.child("imageUrl").getValue(String::class.java) ?: ""

                        // Falls back to 0.0 when any of the four coordinates is missing; 0.0 then
                        // means unknown distance throughout this class.
                        val distance = if (userLat != null && userLon != null && shopLat != null && shopLon != null)
                            calculateDistance(userLat!!, userLon!!, shopLat, shopLon) else 0.0

                        // Stored before the product loop, so shopsCount in the analytics call
                        // counts shops read, not shops with hits.
                        shopMetaCache[shopId] = ShopMeta(shopName, market, distance, avgRating, reviewCount, isOpen, imageUrl)

                        for (productSnap in shopSnap.child("products").children) {
                            // Products that fail to map are skipped, and each kept product is
                            // stamped with its key and its shop's id, name, market and distance.
                            val product = productSnap.getValue(ProductResult::class.java) ?: continue
                            if (!product.available) continue
                            // Case-insensitive substring match, so "milk" matches "Toned Milk
                            // 500ml".
                            if (!product.name.contains(query, ignoreCase = true)) continue
                            product.productId = productSnap.key ?: ""
                            product.shopOwnerUid = shopId
                            product.shopName = shopName
                            product.market = market
                            product.distance = distance
                            // With a 10 km radius, a 3.2 km shop is kept, a 12.4 km shop is
                            // dropped, and a 0.0 (unknown) shop is kept by the next branch.
                            if (distance > 0 && distance <= searchRadiusKm) {
                                allSearchResults.add(product)
                            } else if (distance <= 0.0) {
                                allSearchResults.add(product)
                            }
                        }
                    }
                    // Nearest first, with unknown distances last. The sort is stable, so ties keep
                    // the order in which they were read.
                    allSearchResults.sortBy { if (it.distance > 0) it.distance else Double.MAX_VALUE }
                    progressBar.visibility = View.GONE
                    AnalyticsLogger.logSearch(
                        query = query,
                        resultsCount = allSearchResults.size,
                        shopsCount = shopMetaCache.size,
                        radiusKm = searchRadiusKm,
                        sortBy = currentSort,
                        category = selectedCategory
                    )
                    // Filtering runs before the empty check, because applyCategoryFilter changes
                    // no visibility when the search found nothing.
                    applyCategoryFilter()
                    if (allSearchResults.isEmpty()) {
                        layoutEmptyState.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            })
    }

    // ── Group Building ────────────────────────────────────────────────────

    private fun rebuildGroups(products: List<ProductResult>) {
        // groupBy keeps shops in order of first appearance, and sortWith below then reorders them.
        // Cached metadata wins over copies stored on the first product.
        searchGroups.clear()
        val grouped = products.groupBy { it.shopOwnerUid }
        grouped.forEach { (uid, list) ->
            val meta = shopMetaCache[uid]
            searchGroups.add(SearchShopGroup(
                shopOwnerUid = uid,
                shopName  = meta?.name     ?: list.firstOrNull()?.shopName ?: "Shop",
                market    = meta?.market   ?: list.firstOrNull()?.market ?: "",
                distance  = meta?.distance ?: list.firstOrNull()?.distance ?: 0.0,
                avgRating = meta?.avgRating ?: 0f,
                reviewCount = meta?.reviewCount ?: 0,
                isOpen    = meta?.isOpen   ?: true,
                imageUrl  = meta?.imageUrl ?: "",
                products  = list
            ))
        }
        searchGroups.sortWith(
            when (currentSort) {
                "name" -> compareBy<SearchShopGroup> { it.shopName.lowercase(Locale.ROOT) }
                // Cheapest product of the shop; shops without products go last
                "price" -> compareBy<SearchShopGroup> { group -> group.products.minOfOrNull { it.price } ?: Double.MAX_VALUE }
                else -> compareBy<SearchShopGroup> { if (it.distance > 0) it.distance else Double.MAX_VALUE }
            }
        )
        adapter.notifyDataSetChanged()
    }

    // ── Cart Bar ──────────────────────────────────────────────────────────

    private fun updateCartBar() {
        val items = CartManager.getItems()
        // The bottom padding grows to the bar height so the last rows are not covered. At density
        // 3.0 that is 270 px with items in the cart, against 24 px with none.
        val barHeightPx = (90 * resources.displayMetrics.density).toInt()
        val normalPaddingPx = (8 * resources.displayMetrics.density).toInt()
        if (items.isEmpty()) {
            floatingCartBar.visibility = View.GONE
            recyclerView.setPadding(
                recyclerView.paddingLeft, recyclerView.paddingTop,
                recyclerView.paddingRight, normalPaddingPx
            )
        } else {
            floatingCartBar.visibility = View.VISIBLE
            recyclerView.setPadding(
                recyclerView.paddingLeft, recyclerView.paddingTop,
                recyclerView.paddingRight, barHeightPx
            )
            val totalQty = items.sumOf { item: CartItem -> item.qty }
            val totalPrice = items.sumOf { item: CartItem -> item.price * item.qty }
            tvCartCount.text = getString(R.string.cart_bar_items, totalQty)
            // Rounded to whole units, so a total of 249.5 shows as ₹250.
            tvCartTotal.text = "₹${"%.0f".format(totalPrice)}"
        }
    }

    // ── Product Bottom Sheet ──────────────────────────────────────────────

    private fun showProductSheet(product: ProductResult) {
        // The view is logged before the sheet opens.
        AnalyticsLogger.logProductViewed(product)
        val sheet = ProductBottomSheetDialog(this, product)
        sheet.show()
    }

    // ── Sort Filter ───────────────────────────────────────────────────────

    private fun setSort(field: String) {
        // Regroups the products already filtered; no new read and no change of category.
        currentSort = field
        updateSortChipHighlights()
        rebuildGroups(productList)
    }

    /**
     * Only text and stroke colours change, to primary for the active sort and to hint for the
     * other two.
     */
    private fun updateSortChipHighlights() {
        val primary = ContextCompat.getColor(this, R.color.scn_primary)
        val hint    = ContextCompat.getColor(this, R.color.scn_text_hint)
        val chips   = listOf(
            "distance" to btnSortDistance,
            "name"     to btnSortName,
            "price"    to btnSortPrice
        )
        for ((field, btn) in chips) {
            if (field == currentSort) {
                btn.setTextColor(primary)
                btn.strokeColor = ColorStateList.valueOf(primary)
            } else {
                btn.setTextColor(hint)
                btn.strokeColor = ColorStateList.valueOf(hint)
            }
        }
    }

    // ── Navigation ───────────────────────────────────────────────────────

    private fun openCart() {
        startActivity(Intent(this, CartActivity::class.java))
    }

    private fun openShop(group: SearchShopGroup) {
        // These extra keys and value types are what ShopProductsActivity receives for the chosen
        // shop.
        val intent = Intent(this, ShopProductsActivity::class.java).apply {
            putExtra("SHOP_OWNER_UID", group.shopOwnerUid)
            putExtra("SHOP_NAME", group.shopName)
            putExtra("MARKET", group.market)
            putExtra("DISTANCE", group.distance)
        }
        startActivity(intent)
    }
}

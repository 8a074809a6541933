/*
 * Shows the shops from the Realtime Database "shops" node, nearest first, and narrows them with a
 * search box and a row of category buttons. Control runs from onCreate to checkLocationPermission,
 * then to getUserLocation or the permission result, then to loadShops, applyFilters and updateUI.
 * allShops holds every LIVE shop from the last read, and shopCategoriesMap records its product
 * categories. shopList is the filtered subset the adapter displays. Typing and category clicks
 * rerun only applyFilters on the stored list, while Retry and swipe-to-refresh read the database
 * again.
 */
package com.bralaza.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class BrowseShopsActivity : BaseCustomerActivity() {

    // -- Layout widgets ----------------------------------------------------------
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyLayout: LinearLayout
    private lateinit var shimmerLayout: ShimmerFrameLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var chipCategoryContainer: LinearLayout

    // -- Adapter -----------------------------------------------------------------
    private lateinit var adapter: ShopAdapter

    // -- Location ----------------------------------------------------------------
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Both stay null until a location fix arrives, and while either is null loadShops leaves every
     * shop's distance unchanged.
     */
    private var userLatitude: Double? = null
    private var userLongitude: Double? = null

    // -- Fire & data storage -----------------------------------------------------
    private val allShops = mutableListOf<Shop>()
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place, never
     * reassigned.
     */
    private val shopList = mutableListOf<Shop>()

    // Track which categories each shopKey has
    private val shopCategoriesMap = mutableMapOf<String, Set<String>>()

    // -- UI Header and states ----------------------------------------------------
    private lateinit var etShopSearch: com.google.android.material.textfield.TextInputEditText
    private lateinit var errorState: View

    // -- FILTER PARAMETERS -------------------------------------------------------
    private var selectedCategory: String = "All"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse_shops)

        // Restore the cart for a signed-in user
        if (FirebaseAuth.getInstance().currentUser != null) {
            CartManager.loadCartFromFirebase()
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        recyclerView = findViewById(R.id.recyclerViewShops)
        emptyLayout = findViewById(R.id.emptyStateLayout)
        shimmerLayout = findViewById(R.id.shimmerLayoutShops)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshShops)
        etShopSearch = findViewById(R.id.etShopSearch)
        errorState = findViewById(R.id.errorState)

        // After a failed read the refresh layout is GONE, so loadShops shows the shimmer again
        // before retrying.
        findViewById<MaterialButton>(R.id.btnRetry).setOnClickListener {
            loadShops()
        }

        // Cart button in the header opens the cart
        findViewById<View>(R.id.btnCartHeader).setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }

        swipeRefreshLayout.setColorSchemeResources(R.color.scn_primary, R.color.scn_secondary)
        // During a pull-to-refresh the layout is already visible, so loadShops skips the shimmer
        // and the old list stays on screen under the spinner.
        swipeRefreshLayout.setOnRefreshListener {
            loadShops()
        }

        chipCategoryContainer = findViewById(R.id.chipCategoryContainer)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The extras are read by these exact keys in the opened activity, so renaming a key here
        // breaks that screen.
        adapter = ShopAdapter(shopList) { shop ->
            val intent = Intent(this, ShopProductsActivity::class.java)
            intent.putExtra("SHOP_OWNER_UID", shop.uid)
            intent.putExtra("SHOP_NAME", shop.name)
            intent.putExtra("MARKET", shop.market)
            intent.putExtra("DISTANCE", shop.distance)
            startActivity(intent)
        }
        recyclerView.adapter = adapter

        etShopSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filtering runs over the in-memory allShops, so each keystroke costs no database
            // read.
            override fun afterTextChanged(s: android.text.Editable?) {
                applyFilters()
            }
        })

        // Populate category chips from AddProductActivity.CATEGORIES
        setupCategoryChips()

        // This runs last because loadShops may follow at once and needs every widget and the
        // adapter already set up.
        checkLocationPermission()
    }

    private fun setupCategoryChips() {
        // "All" is placed first so the leftmost button clears the category filter.
        val categories = listOf("All") + AddProductActivity.CATEGORIES
        chipCategoryContainer.removeAllViews()

        for (cat in categories) {
            val btn = MaterialButton(
                this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            )
            btn.text = cat
            btn.textSize = 12f
            btn.isAllCaps = false
            btn.letterSpacing = 0f
            btn.setPadding(24, 0, 24, 0)
            btn.minimumHeight = 0
            // Sizes are converted from dp to pixels, so on a density-2.0 screen the minimum height
            // is 72 px and the radius is 36 px. The radius is half the height, which gives a pill
            // shape. The 24 px padding above is not scaled.
            btn.minHeight = (36 * btn.resources.displayMetrics.density).toInt()
            btn.cornerRadius = (18 * btn.resources.displayMetrics.density).toInt()

            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.marginEnd = (8 * btn.resources.displayMetrics.density).toInt()
            btn.layoutParams = params

            btn.setOnClickListener {
                selectedCategory = cat
                highlightCategoryChips()
                applyFilters()
            }
            chipCategoryContainer.addView(btn)
        }
        // The first highlight pass marks "All" as active, because selectedCategory starts there.
        highlightCategoryChips()
    }

    private fun highlightCategoryChips() {
        val primary = ContextCompat.getColor(this, R.color.scn_primary)
        val surface = ContextCompat.getColor(this, R.color.scn_surface)
        val primaryLight = ContextCompat.getColor(this, R.color.scn_primary_light)

        for (i in 0 until chipCategoryContainer.childCount) {
            val child = chipCategoryContainer.getChildAt(i)
            if (child is MaterialButton) {
                // A button is matched to the filter by its text, so category names must be
                // distinct and must equal the strings stored on products.
                val isActive = child.text.toString() == selectedCategory
                if (isActive) {
                    child.backgroundTintList = ColorStateList.valueOf(primary)
                    child.setTextColor(android.graphics.Color.WHITE)
                    child.strokeColor = ColorStateList.valueOf(primary)
                } else {
                    child.backgroundTintList = ColorStateList.valueOf(surface)
                    child.setTextColor(primary)
                    child.strokeColor = ColorStateList.valueOf(primaryLight)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The number 1001 must match the request code in checkLocationPermission. A denial, or an
        // empty result from a cancelled dialog, still loads the shops but without distances.
        if (requestCode == 1001) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocation()
            } else {
                loadShops()
            }
        }
    }

    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            getUserLocation()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1001
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun getUserLocation() {
        // lastLocation can be null when no recent fix exists. Success with or without a location
        // and failure each lead to exactly one loadShops call.
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    userLatitude = location.latitude
                    userLongitude = location.longitude
                }
                loadShops()
            }
            .addOnFailureListener {
                loadShops()
            }
    }

    private fun loadShops() {
        // The shimmer is shown only when the list area is hidden, as on the first load or after an
        // error.
        if (swipeRefreshLayout.visibility != View.VISIBLE) {
            shimmerLayout.startShimmer()
            shimmerLayout.visibility = View.VISIBLE
            swipeRefreshLayout.visibility = View.GONE
        }

        val shopsRef = FirebaseDatabase.getInstance().getReference("shops")
        // The shops are read once. Later database changes appear only after a refresh or retry.
        shopsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                allShops.clear()
                shopCategoriesMap.clear()

                for (shopSnapshot in snapshot.children) {
                    // Children without a key are skipped.
                    val shopKey = shopSnapshot.key ?: continue

                    // The name comes from "name", then from "shopName", then falls back to
                    // "Unknown".
                    val shopName = shopSnapshot.child("name").getValue(String::class.java)
                        ?: shopSnapshot.child("shopName").getValue(String::class.java)
                        ?: "Unknown"

                    val market = shopSnapshot.child("market").getValue(String::class.java) ?: ""
                    val lat = shopSnapshot.child("latitude").getValue(Double::class.java) ?: 0.0
                    val lon = shopSnapshot.child("longitude").getValue(Double::class.java) ?: 0.0

                    val shop = Shop(shopKey, shopName, market, lat, lon)
                    shop.imageUrl = shopSnapshot.child("imageUrl").getValue(String::class.java) ?: ""

                    // Rating summary stored on the shop node
                    val savedRating = shopSnapshot.child("avgRating").getValue(Float::class.java)
                    shop.avgRating = savedRating ?: 0f

                    // Review count stored on the shop node
                    shop.reviewCount = shopSnapshot.child("reviewCount").getValue(Int::class.java) ?: 0

                    // A shop with no isOpen flag counts as open. A shop with no status counts as
                    // "LIVE" and is therefore listed.
                    shop.isOpen = shopSnapshot.child("isOpen").getValue(Boolean::class.java) ?: true
                    shop.foundingMember = shopSnapshot.child("foundingMember").getValue(Boolean::class.java) ?: false
                    shop.shopStatus = shopSnapshot.child("shopStatus").getValue(String::class.java) ?: "LIVE"

                    // Only LIVE shops get a distance, a category entry and a place in allShops.
                    // Any other status drops the shop entirely.
                    if (shop.shopStatus == "LIVE") {
                        if (userLatitude != null && userLongitude != null) {
                            shop.distance = calculateDistance(userLatitude!!, userLongitude!!, lat, lon)
                        }

                        // Extract shop products categories set
                        val catsSet = mutableSetOf<String>()
                        val productsSnapshot = shopSnapshot.child("products")
                        for (prodNode in productsSnapshot.children) {
                            // Products without a category count as "General", so the "General"
                            // button matches those shops.
                            val cat = prodNode.child("category").getValue(String::class.java) ?: "General"
                            catsSet.add(cat)
                        }
                        shopCategoriesMap[shopKey] = catsSet

                        allShops.add(shop)
                    }
                }

                // Nearest first; founding members get a 0.5 km head start
                if (allShops.size > 1) {
                    allShops.sortWith(
                        compareBy { shop ->
                            val distVal = shop.distance
                            // For example, a founding member at 2.3 km sorts as 1.8 and comes
                            // before an ordinary shop at 2.0 km. The sort is stable, so equal keys
                            // keep their database order.
                            val boostVal = if (shop.foundingMember) 0.5 else 0.0
                            distVal - boostVal
                        }
                    )
                }

                // applyFilters ends in updateUI, which hides the shimmer and the refresh spinner.
                applyFilters()
            }

            // On a failed read every content view is hidden and only the error state with its
            // Retry button is shown.
            override fun onCancelled(error: DatabaseError) {
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
                swipeRefreshLayout.visibility = View.GONE
                recyclerView.visibility = View.GONE
                emptyLayout.visibility = View.GONE
                errorState.visibility = View.VISIBLE
            }
        })
    }

    private fun applyFilters() {
        // The query is trimmed, so input made only of spaces matches every shop.
        val query = etShopSearch.text.toString().trim()
        shopList.clear()

        val filtered = allShops.filter { shop ->
            val matchesSearch = query.isEmpty() ||
                    shop.name.contains(query, ignoreCase = true) ||
                    shop.market.contains(query, ignoreCase = true)

            // The lookup uses shop.uid, while the map was filled under the snapshot key passed as
            // the first Shop argument. A shop missing from the map gets an empty set and matches
            // no specific category.
            val matchesCategory = if (selectedCategory == "All") {
                true
            } else {
                val catsSet = shopCategoriesMap[shop.uid] ?: emptySet()
                catsSet.contains(selectedCategory)
            }

            matchesSearch && matchesCategory
        }

        shopList.addAll(filtered)
        updateUI()
    }

    // Haversine distance in kilometres
    private fun calculateDistance(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double
    ): Double {
        // 6371 is Earth's mean radius in kilometres. A one-degree latitude difference with equal
        // longitudes gives about 111.2 km.
        val radius = 6371.0
        val latDiff = Math.toRadians(endLat - startLat)
        val lngDiff = Math.toRadians(endLng - startLng)
        val a = sin(latDiff / 2) * sin(latDiff / 2) +
                cos(Math.toRadians(startLat)) * cos(Math.toRadians(endLat)) *
                sin(lngDiff / 2) * sin(lngDiff / 2)
        // atan2 keeps the result stable for points very close together and for points nearly
        // opposite on the globe.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return radius * c
    }

    /**
     * This runs after both the search filter and a database load, so it always resets the loading,
     * refresh and error views before choosing between the list and the empty state.
     */
    private fun updateUI() {
        shimmerLayout.stopShimmer()
        shimmerLayout.visibility = View.GONE
        errorState.visibility = View.GONE
        swipeRefreshLayout.visibility = View.VISIBLE
        swipeRefreshLayout.isRefreshing = false

        if (shopList.isEmpty()) {
            emptyLayout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        // The whole list is redrawn because shopList was replaced wholesale rather than edited
        // item by item.
        adapter.notifyDataSetChanged()
    }
}

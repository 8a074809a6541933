/*
 * Shows a shop's product inventory as a searchable, category-filtered list of editable cards,
 * driven by a live listener on the shop's products node in Firebase Realtime Database. onCreate
 * binds the views and input handlers and resolves the shop id from the signed-in user.
 * loadProducts then stores every product snapshot in fullProductList and calls filterProducts,
 * which rebuilds all cards and picks the loading, empty or content state. Search text, chip taps
 * and each database change all go through filterProducts, so any write made from a card (quantity,
 * verification, availability, deletion) comes back through the listener and redraws the whole
 * list. Deletion first checks open requests for the product, and marking a product available again
 * notifies customers queued under notify_me.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ProductListActivity : AppCompatActivity() {

    /**
     * Points at shops/<shopId>/products and is assigned in onCreate only after a signed-in user is
     * found; every card action writes beneath it by product key.
     */
    private lateinit var database: DatabaseReference
    private lateinit var container: LinearLayout
    private lateinit var etSearch: TextInputEditText
    private lateinit var fabAddProduct: FloatingActionButton
    private lateinit var chipContainer: LinearLayout
    private lateinit var shimmerLayout: ShimmerFrameLayout
    private lateinit var mainScrollView: android.widget.ScrollView
    private lateinit var layoutEmptyState: LinearLayout
    private lateinit var tvEmptyTitle: TextView
    private lateinit var tvEmptySubtitle: TextView

    /**
     * Raw snapshots of every product from the last listener callback, in the order the database
     * returned them; filterProducts reads this list without changing it, so filtering never needs
     * a new query.
     */
    private var fullProductList: MutableList<DataSnapshot> = mutableListOf()
    /**
     * Label of the chosen chip; "All" turns off the category test in filterProducts, and
     * highlightChips compares it against chip text exactly.
     */
    private var selectedCategory = "All"
    private var isLoading = true
    /**
     * Shop display name, filled asynchronously from shops/<shopId>/name; it stays empty until that
     * read succeeds, and until then restock notifications fall back to the shop id.
     */
    private var ownerShopName: String = ""
    /**
     * Kept so onDestroy can detach the live listener; it stays null when onCreate returns early
     * for a missing user.
     */
    private var productsListener: ValueEventListener? = null

    /**
     * Routes the base context through LocaleHelper.onAttach before the activity uses it, so
     * strings fetched here come from the context that call returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_list)

        // All lateinit views are bound before showLoading, which touches several of them.
        container          = findViewById(R.id.containerProducts)
        mainScrollView     = findViewById(R.id.mainScrollView)
        etSearch           = findViewById(R.id.etSearch)
        fabAddProduct      = findViewById(R.id.fabAddProduct)
        chipContainer      = findViewById(R.id.chipContainer)
        shimmerLayout      = findViewById(R.id.shimmerLayout)
        layoutEmptyState   = findViewById(R.id.layoutEmptyState)
        tvEmptyTitle       = findViewById(R.id.tvEmptyTitle)
        tvEmptySubtitle    = findViewById(R.id.tvEmptySubtitle)

        // The shimmer is shown before any data is requested and stays on screen until a listener
        // callback reaches showEmpty or showContent.
        showLoading()

        findViewById<TextView>(R.id.btnBackInventory).setOnClickListener { finish() }
        fabAddProduct.setOnClickListener {
            startActivity(Intent(this, AddProductActivity::class.java))
        }

        // Every edit reruns the full filter and rebuild over the cached snapshots without touching
        // the database.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { filterProducts() }
        })

        // Chips depend only on the static category list, so they can be built before any data
        // arrives.
        setupCategoryChips()

        // Without a signed-in user onCreate stops here: database stays unassigned, no listener is
        // attached and the shimmer keeps running.
        val uid   = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // ShopSession.resolve maps the user id to the shop id used in every path below; the delete
        // guard and the availability toggle resolve it again from the current user.
        val shopId = ShopSession.resolve(uid)
        database  = FirebaseDatabase.getInstance().reference
            .child("shops").child(shopId).child("products")

        // Cache shop name for use in restock notifications
        FirebaseDatabase.getInstance().reference
            .child("shops").child(shopId).child("name")
            .get().addOnSuccessListener { snap ->
                ownerShopName = snap.getValue(String::class.java) ?: ""
            }

        // Called last so that database is assigned before the listener is attached to it.
        loadProducts()
    }

    override fun onDestroy() {
        // database is read only when a listener exists, which also means it was assigned, so an
        // early return in onCreate never reaches the lateinit field here.
        productsListener?.let { database.removeEventListener(it) }
        super.onDestroy()
    }

    // ── Loading / Empty State ─────────────────────────────────────────────

    private fun showLoading() {
        isLoading = true
        shimmerLayout.visibility = View.VISIBLE
        shimmerLayout.startShimmer()
        layoutEmptyState.visibility = View.GONE
        mainScrollView.visibility = View.GONE
    }

    /**
     * showLoading, showContent and showEmpty each set the visibility of the shimmer, the empty
     * state and the scroll view, so after any call exactly one of the three is visible.
     */
    private fun showContent() {
        isLoading = false
        shimmerLayout.stopShimmer()
        shimmerLayout.visibility = View.GONE
        layoutEmptyState.visibility = View.GONE
        mainScrollView.visibility = View.VISIBLE
    }

    /**
     * The defaults give the plain empty-inventory texts; callers pass other strings for no search
     * matches or a load error.
     */
    private fun showEmpty(
        title: String = getString(R.string.inventory_empty_title),
        subtitle: String = getString(R.string.inventory_empty_desc)
    ) {
        isLoading = false
        shimmerLayout.stopShimmer()
        shimmerLayout.visibility = View.GONE
        layoutEmptyState.visibility = View.VISIBLE
        mainScrollView.visibility = View.GONE
        tvEmptyTitle.text    = title
        tvEmptySubtitle.text = subtitle
    }

    // ── Load from Firebase ────────────────────────────────────────────────

    private fun loadProducts() {
        // addValueEventListener fires once with the current data and again on every change under
        // products, including changes made by this screen's own card buttons.
        productsListener = database.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The list is replaced wholesale on each callback, so deleted products disappear
                // and no snapshot is duplicated.
                fullProductList.clear()
                for (data in snapshot.children) {
                    fullProductList.add(data)
                }
                // Filtering runs on every data change so the current search text and chip stay
                // applied to fresh data.
                filterProducts()
            }
            // On a read failure the cached list is left as it was, but the screen switches to the
            // error empty state and a snackbar shows the message.
            override fun onCancelled(error: DatabaseError) {
                SnackUtils.error(findViewById(android.R.id.content),
                    getString(R.string.error_generic, error.message))
                showEmpty(
                    getString(R.string.error_something_wrong),
                    getString(R.string.error_pull_to_retry)
                )
            }
        })
    }

    // ── Category Chips ────────────────────────────────────────────────────

    private fun setupCategoryChips() {
        // The "All" entry is prepended to AddProductActivity.CATEGORIES, so the chip order follows
        // that list.
        val categories = listOf("All") + AddProductActivity.CATEGORIES
        // Clearing first lets the method run again without doubling the chips.
        chipContainer.removeAllViews()

        categories.forEach { category ->
            val chip = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = category
                textSize = 12f
                isAllCaps = false
                letterSpacing = 0f
                setPadding(24, 0, 24, 0)
                minimumHeight = 0
                // Sizes in dp are turned into pixels by multiplying by density, e.g. 36 dp at
                // density 3.0 gives 108 px; the setPadding values are passed as raw pixels.
                minHeight = (36 * resources.displayMetrics.density).toInt()
                cornerRadius = (18 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * resources.displayMetrics.density).toInt() }
                // A tap stores this chip's label, restyles all chips, then refilters; tapping the
                // already selected chip just reapplies the same filter.
                setOnClickListener {
                    selectedCategory = category
                    highlightChips()
                    filterProducts()
                }
            }
            chipContainer.addView(chip)
        }
        highlightChips()
    }

    /**
     * Restyles every chip in one pass instead of tracking the previous selection; the match is
     * exact chip text against selectedCategory.
     */
    private fun highlightChips() {
        val primary      = ContextCompat.getColor(this, R.color.scn_primary)
        val primaryLight = ContextCompat.getColor(this, R.color.scn_primary_light)
        val surface      = ContextCompat.getColor(this, R.color.scn_surface)
        for (i in 0 until chipContainer.childCount) {
            // Children that are not MaterialButtons are skipped rather than cast.
            val chip = chipContainer.getChildAt(i) as? MaterialButton ?: continue
            val isSelected = chip.text.toString() == selectedCategory
            if (isSelected) {
                chip.backgroundTintList = android.content.res.ColorStateList.valueOf(primary)
                chip.setTextColor(Color.WHITE)
                chip.strokeColor = android.content.res.ColorStateList.valueOf(primary)
            } else {
                chip.backgroundTintList = android.content.res.ColorStateList.valueOf(surface)
                chip.setTextColor(primary)
                chip.strokeColor = android.content.res.ColorStateList.valueOf(primaryLight)
            }
        }
    }

    // ── Filter & Render ───────────────────────────────────────────────────

    private fun filterProducts() {
        // An empty query matches every name, because any string contains the empty string.
        val searchQuery = etSearch.text.toString()
        // The offset is saved before the cards are removed, since emptying the container changes
        // the content it refers to.
        val currentScrollY = mainScrollView.scrollY
        val currentScrollX = mainScrollView.scrollX
        // All cards are rebuilt from scratch on each call; no card view is reused between filters.
        container.removeAllViews()

        var count = 0
        for (productSnap in fullProductList) {
            val name     = productSnap.child("name").getValue(String::class.java) ?: ""
            // Products without a category count as "General" for both filtering and the card
            // badge.
            val category = productSnap.child("category").getValue(String::class.java) ?: "General"

            val matchesSearch   = name.contains(searchQuery, ignoreCase = true)
            // The category test ignores case, so a stored "dairy" still matches a "Dairy" chip.
            val matchesCategory = selectedCategory == "All" ||
                    category.equals(selectedCategory, ignoreCase = true)

            if (matchesSearch && matchesCategory) {
                displayProductCard(productSnap)
                count++
            }
        }

        // Show empty or content after filter
        if (fullProductList.isEmpty()) {
            // An empty inventory gets the default empty texts, while a non-empty inventory with
            // zero matches gets the search texts instead.
            showEmpty()
        } else if (count == 0) {
            showEmpty(
                getString(R.string.search_no_matches),
                getString(R.string.search_try_different)
            )
        } else {
            showContent()
        }

        // Update subtitle with product count + low stock warning
        val total = fullProductList.size
        // The low-stock count covers the whole inventory, not just the filtered cards; a product
        // counts when its qty (0 when missing) is at or below the threshold UnitHelper gives for
        // its unit, with "pcs" as the default unit.
        val lowCount = fullProductList.count { snap ->
            val unit = snap.child("unit").getValue(String::class.java) ?: "pcs"
            val limit = UnitHelper.lowStockThreshold(unit)
            (snap.child("qty").getValue(Int::class.java) ?: 0) <= limit
        }
        // For example, 12 products with 3 at or below threshold gives "12 products · ⚠️ 3 low
        // stock", and with none it gives "12 products · All stocked".
        val subtitle = when {
            total == 0 -> getString(R.string.inventory_subtitle)
            lowCount > 0 -> "$total products · ⚠️ $lowCount low stock"
            else -> "$total products · All stocked"
        }
        // Looked up as nullable, so the text update is skipped if the layout has no such view.
        findViewById<TextView?>(R.id.tvInventorySubtitle)?.text = subtitle

        // Posted so it runs after the rebuilt cards are laid out; ScrollView clamps scrollTo to
        // the current content height, so an immediate call could land short of the saved offset.
        mainScrollView.post { mainScrollView.scrollTo(currentScrollX, currentScrollY) }
    }

    // ── Display Single Product Card ────────────────────────────────────────

    private fun displayProductCard(productSnap: DataSnapshot) {
        // A snapshot without a key produces no card; every write made from this card is addressed
        // by this key.
        val productId  = productSnap.key ?: return
        val name       = productSnap.child("name").getValue(String::class.java)          ?: ""
        val price      = productSnap.child("price").getValue(Double::class.java)         ?: 0.0
        val qty        = productSnap.child("qty").getValue(Int::class.java)              ?: 0
        val unit       = productSnap.child("unit").getValue(String::class.java)          ?: "pcs"
        val category   = productSnap.child("category").getValue(String::class.java)       ?: "General"
        val discount   = productSnap.child("discountPercent").getValue(Int::class.java)  ?: 0
        val imageUrl   = productSnap.child("imageUrl").getValue(String::class.java)       ?: ""

        val inflater = LayoutInflater.from(this)
        // Inflated against the container for its layout params but not attached; it is added at
        // the end, once fully bound.
        val view     = inflater.inflate(R.layout.item_product, container, false)

        // Bind the views of the item layout
        val tvName          = view.findViewById<TextView>(R.id.tvProductName)
        val tvPrice         = view.findViewById<TextView>(R.id.tvPrice)
        val tvQtyBadge      = view.findViewById<TextView>(R.id.tvQtyBadge)
        val tvCategoryBadge = view.findViewById<TextView>(R.id.tvCategoryBadge)
        val etQty           = view.findViewById<EditText>(R.id.etQtyInput)
        val btnUpdateQty    = view.findViewById<MaterialButton>(R.id.btnUpdateQty)
        val btnDelete       = view.findViewById<ImageButton>(R.id.btnDeleteProduct)
        val btnEdit         = view.findViewById<ImageButton>(R.id.btnEditProduct)

        // Verify Today button
        val btnVerify = view.findViewById<ImageButton>(R.id.btnVerifyToday)
        val verifiedAt = productSnap.child("verifiedAt").getValue(Long::class.java) ?: 0L
        // Verified means written within the last 24 hours in milliseconds, a rolling window rather
        // than a calendar day; a missing verifiedAt of 0 never counts as recent.
        val isVerifiedToday = (System.currentTimeMillis() - verifiedAt) < 86_400_000L
        // Tint: success color if verified today, hint color if not
        val greenColor = ContextCompat.getColor(this, R.color.scn_success)
        val greyColor  = ContextCompat.getColor(this, R.color.scn_text_hint)
        btnVerify.setImageTintList(
            android.content.res.ColorStateList.valueOf(
                if (isVerifiedToday) greenColor else greyColor
            )
        )
        btnVerify.alpha = if (isVerifiedToday) 1f else 0.4f
        // Writes the current time; the tint is set on success, and the listener's rebuild then
        // redraws the card from the new value anyway.
        btnVerify.setOnClickListener {
            database.child(productId).child("verifiedAt")
                .setValue(System.currentTimeMillis())
                .addOnSuccessListener {
                    SnackUtils.success(findViewById(android.R.id.content), "✓ $name verified today")
                    btnVerify.setImageTintList(
                        android.content.res.ColorStateList.valueOf(greenColor)
                    )
                    btnVerify.alpha = 1f
                }
        }
        // Looked up as nullable, so layouts without a unit label skip it.
        val tvQtyUnit   = view.findViewById<TextView?>(R.id.tvQtyUnit)
        tvQtyUnit?.text = unit

        tvName.text     = name

        // Price — show discount if present
        tvPrice.text = if (discount > 0) {
            // The discount is a whole-number percent, e.g. price 250 at 10 gives 225.0, shown as
            // ₹225; toLong truncates, so 99.99 at 15 (84.9915) shows ₹84.
            val discountedPrice = price * (1 - discount / 100.0)
            "₹${discountedPrice.toLong()} / $unit  (-$discount%)"
        } else {
            "${UnitHelper.formatPrice(price)} / $unit"
        }

        tvCategoryBadge.text = category
        // The field starts at the stored qty, which is also the value the update button compares
        // against.
        etQty.setText(qty.toString())

        // Unit-aware low stock warning
        val threshold = UnitHelper.lowStockThreshold(unit)
        // Same rule as the subtitle's low-stock count, so the badge and the count agree.
        if (qty <= threshold) {
            tvQtyBadge.text = UnitHelper.stockLabel(qty, unit) + " ⚠"
            tvQtyBadge.setBackgroundResource(R.drawable.bg_status_cancelled)
            tvQtyBadge.setTextColor(ContextCompat.getColor(this, R.color.scn_primary_dark))
        } else {
            tvQtyBadge.text = UnitHelper.stockLabel(qty, unit)
            tvQtyBadge.setBackgroundResource(R.drawable.bg_status_completed)
            tvQtyBadge.setTextColor(ContextCompat.getColor(this, R.color.scn_success))
        }

        // Update quantity
        btnUpdateQty.setOnClickListener {
            // Blank, non-numeric or negative input is rejected, and an unchanged value is reported
            // without a write.
            val newQty = etQty.text.toString().trim().toIntOrNull()
            when {
                newQty == null || newQty < 0 ->
                    SnackUtils.info(findViewById(android.R.id.content),
                        getString(R.string.error_invalid_quantity))
                newQty == qty ->
                    SnackUtils.info(findViewById(android.R.id.content),
                        getString(R.string.inventory_qty_unchanged))
                else -> {
                    // Disabled while the write is pending; it is re-enabled only on failure,
                    // because a successful write fires the listener, which replaces this card with
                    // a fresh one.
                    btnUpdateQty.isEnabled = false
                    database.child(productId).child("qty").setValue(newQty)
                        .addOnSuccessListener {
                            SnackUtils.success(findViewById(android.R.id.content),
                                "$name: $newQty $unit")
                        }
                        .addOnFailureListener {
                            SnackUtils.error(findViewById(android.R.id.content),
                                getString(R.string.error_update_failed))
                            btnUpdateQty.isEnabled = true
                        }
                }
            }
        }

        // Edit product → pass full data
        btnEdit.setOnClickListener {
            // The editor receives the values as read from this snapshot, with the defaults above
            // applied to missing fields.
            val intent = Intent(this, EditProductActivity::class.java).apply {
                putExtra("PRODUCT_ID",        productId)
                putExtra("PRODUCT_NAME",      name)
                putExtra("PRODUCT_PRICE",     price)
                putExtra("PRODUCT_QTY",       qty)
                putExtra("PRODUCT_UNIT",      unit)
                putExtra("PRODUCT_CATEGORY",  category)
                putExtra("PRODUCT_DISCOUNT",  discount)
                putExtra("PRODUCT_IMAGE_URL", imageUrl)
            }
            startActivity(intent)
        }

        // Delete
        btnDelete.setOnClickListener {
            // The owner id passed on is the resolved shop id, which the guard uses as its key
            // under requests_by_owner.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@setOnClickListener
            guardedDeleteProduct(
                ownerUid = ShopSession.resolve(uid),
                productId = productId,
                productName = name
            )
        }

        // ── Availability toggle ───────────────────────────────────────────
        val isAvailable = productSnap.child("available").getValue(Boolean::class.java) ?: true
        // An empty restock date means none was chosen; it is shown only for unavailable products.
        val restockDate = productSnap.child("restockExpected").getValue(String::class.java) ?: ""
        // An empty uid still goes through ShopSession.resolve; resolvedId is used only by the
        // restock notifier.
        val ownerUid    = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        val resolvedId  = ShopSession.resolve(ownerUid)

        // Add availability toggle row inside the card
        val cardInner = (view as? com.google.android.material.card.MaterialCardView)
            ?.getChildAt(0) as? LinearLayout
        // The toggle row is added only when the inflated root is a MaterialCardView whose first
        // child is a LinearLayout, and it is inserted at index 3 of that layout, which needs at
        // least three existing children.
        if (cardInner != null) {
            val toggleRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (10 * resources.displayMetrics.density).toInt() }
            }

            // Styled like the category chips; an unavailable product gets a filled expired-status
            // tint with white text, while an available one keeps the outlined look.
            val btnToggle = MaterialButton(
                this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            ).apply {
                text = if (isAvailable)
                    getString(R.string.product_toggle_available)
                else
                    getString(R.string.product_toggle_unavailable)
                textSize = 13f
                isAllCaps = false
                letterSpacing = 0f
                setPadding(24, 0, 24, 0)
                minimumHeight = 0
                minHeight = (36 * resources.displayMetrics.density).toInt()
                cornerRadius = (12 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                if (!isAvailable) {
                    backgroundTintList = android.content.res.ColorStateList.valueOf(
                        ContextCompat.getColor(this@ProductListActivity, R.color.scn_status_expired)
                    )
                    setTextColor(Color.WHITE)
                }
            }

            // Restock date label — shown only when out of stock AND date is set
            if (!isAvailable && restockDate.isNotEmpty()) {
                val tvRestock = TextView(this).apply {
                    text = getString(R.string.product_expected_restock, restockDate)
                    textSize = 11f
                    setTextColor(ContextCompat.getColor(this@ProductListActivity, R.color.scn_text_hint))
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    ).apply { marginStart = (8 * resources.displayMetrics.density).toInt() }
                }
                toggleRow.addView(btnToggle)
                toggleRow.addView(tvRestock)
            } else {
                toggleRow.addView(btnToggle)
            }

            // isAvailable is fixed from this snapshot, and it stays current because every
            // availability write re-renders the card through the listener.
            btnToggle.setOnClickListener {
                if (isAvailable) {
                    // Mark unavailable — show restock date dialog first
                    showRestockDialog(productId, name, btnToggle)
                } else {
                    // Mark available — clear restockExpected
                    database.child(productId)
                        .updateChildren(mapOf("available" to true, "restockExpected" to ""))
                        .addOnSuccessListener {
                            SnackUtils.success(findViewById(android.R.id.content),
                                getString(R.string.product_now_available, name))
                            // Runs only after the write succeeds, so customers are notified only
                            // once the product is actually marked available.
                            notifyInterestedCustomers(resolvedId, productId, name)
                        }
                }
            }

            // Insert toggle row at position 3
            cardInner.addView(toggleRow, 3)
        }

        // Cards are appended in fullProductList order, so the screen shows products in database
        // order.
        container.addView(view)
    }

    // ── Notify Interested Customers when item comes back in stock ───────────

    private fun notifyInterestedCustomers(shopId: String, productId: String, productName: String) {
        // Reads notify_me/<shopId>/<productId> once; each child key is taken as the uid of a
        // customer to notify.
        FirebaseDatabase.getInstance()
            .getReference("notify_me")
            .child(shopId)
            .child(productId)
            .addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
                // After one pass over the queued customers, the whole product node is removed, so
                // the queue is cleared after a single round of notifications.
                override fun onDataChange(snap: com.google.firebase.database.DataSnapshot) {
                    for (child in snap.children) {
                        val customerId = child.key ?: continue
                        val title   = getString(R.string.notif_restock_title)
                        // The body uses the cached shop name, or the shop id when the name has not
                        // loaded yet.
                        val body    = getString(R.string.notif_restock_body,
                            productName, ownerShopName.ifEmpty { shopId })
                        // One notification is sent per queued customer, with an empty orderId and
                        // type "restock".
                        NotificationHelper.send(
                            context      = this@ProductListActivity,
                            toUid        = customerId,
                            title        = title,
                            message      = body,
                            orderId      = "",
                            shopName     = ownerShopName,
                            type         = "restock"
                        )
                    }
                    // Clean up — remove all notified entries after firing
                    snap.ref.removeValue()
                }
                // A failed read only shows a snackbar; the queue is left in place.
                override fun onCancelled(e: com.google.firebase.database.DatabaseError) {
                    SnackUtils.error(findViewById(android.R.id.content), getString(R.string.error_generic, e.message))
                }
            })
    }

    /** Shows a picker for expected restock date, then sets available=false. */
    private fun showRestockDialog(productId: String, name: String, toggleBtn: MaterialButton) {
        // The options are localized strings, and the chosen label itself is stored as
        // restockExpected rather than as a date value.
        val options = arrayOf(
            getString(R.string.restock_today),
            getString(R.string.restock_this_week),
            getString(R.string.restock_not_sure),
            getString(R.string.restock_skip)
        )
        // Starts empty because no item is preselected (index -1), so pressing OK with no selection
        // behaves like Skip.
        var chosen = ""
        MaterialAlertDialogBuilder(this@ProductListActivity)
            .setTitle(getString(R.string.restock_dialog_title))
            .setSingleChoiceItems(options, -1) { _, which -> chosen = options[which] }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val dateLabel = if (chosen == getString(R.string.restock_skip) || chosen.isEmpty()) ""
                                else chosen
                // Writes available and restockExpected together in one updateChildren call.
                database.child(productId)
                    .updateChildren(mapOf("available" to false, "restockExpected" to dateLabel))
                    .addOnSuccessListener {
                        val message = if (dateLabel.isNotEmpty())
                            getString(R.string.product_hidden_with_restock, name, dateLabel)
                        else
                            getString(R.string.product_hidden, name)
                        SnackUtils.success(findViewById(android.R.id.content), message)
                        // The button restyling gives immediate feedback; the listener's rebuild
                        // then recreates the card with the restock label.
                        toggleBtn.text = getString(R.string.product_toggle_unavailable)
                        toggleBtn.backgroundTintList = android.content.res.ColorStateList.valueOf(
                            ContextCompat.getColor(this, R.color.scn_status_expired)
                        )
                        toggleBtn.setTextColor(Color.WHITE)
                    }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    // ── Guarded Delete Product ──────────────────────────────────────────────

    /**
     * Before deleting, query pending/accepted requests for this shop that
     * contain this productId. If any are found, block deletion with a warning.
     */
    private fun guardedDeleteProduct(ownerUid: String, productId: String, productName: String) {
        // Reads all requests under requests_by_owner/<ownerUid> once and scans them on the device.
        FirebaseDatabase.getInstance()
            .getReference("requests_by_owner").child(ownerUid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    // On query failure, allow delete but log it
                    android.util.Log.w("ProductList", "Delete guard query failed: ${error.message}")
                    // If the check itself fails, deletion still goes on to the normal
                    // confirmation.
                    showDeleteConfirm(productId, productName)
                }
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Check if any pending/accepted request contains this productId
                    var reservedByCount = 0
                    for (req in snapshot.children) {
                        // Status is uppercased first, so "pending" or "Accepted" count too; a
                        // missing status never counts.
                        val status = req.child("status").getValue(String::class.java)?.uppercase()
                        if (status == "PENDING" || status == "ACCEPTED") {
                            val items = req.child("items")
                            for (item in items.children) {
                                if (item.child("productId").getValue(String::class.java) == productId) {
                                    // Each request is counted once, however many of its items name
                                    // the product, so the count is of reservations, not units.
                                    reservedByCount++
                                    break
                                }
                            }
                        }
                    }
                    // Any count above zero blocks deletion with an informational dialog that
                    // offers no delete option.
                    if (reservedByCount > 0) {
                        MaterialAlertDialogBuilder(this@ProductListActivity)
                            .setTitle("⛔ Cannot Delete Product")
                            .setMessage(
                                "\"$productName\" is part of $reservedByCount active reservation(s).\n\n" +
                                "Complete or cancel those orders before deleting this product."
                            )
                            .setPositiveButton("OK", null)
                            .show()
                    } else {
                        showDeleteConfirm(productId, productName)
                    }
                }
            })
    }

    private fun showDeleteConfirm(productId: String, productName: String) {
        // The delete is issued only after the user confirms, and on success the listener removes
        // the card from the list.
        MaterialAlertDialogBuilder(this@ProductListActivity)
            .setTitle(getString(R.string.inventory_delete_title))
            .setMessage(getString(R.string.inventory_delete_msg, productName))
            .setPositiveButton(getString(R.string.inventory_delete_yes)) { _, _ ->
                database.child(productId).removeValue()
                    .addOnSuccessListener {
                        SnackUtils.success(findViewById(android.R.id.content),
                            getString(R.string.inventory_deleted, productName))
                    }
                    .addOnFailureListener {
                        SnackUtils.error(findViewById(android.R.id.content),
                            getString(R.string.error_delete_failed))
                    }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}

/*
 * Records app analytics in the Realtime Database under "analytics". Each public method pushes one
 * raw event into a month bucket and bumps aggregate counters with ServerValue.increment. Because
 * the server applies those increments, concurrent clients add to a counter rather than overwrite
 * it. Month and day keys come from the device clock through monthKey and todayKey. Writes are not
 * awaited: the Tasks returned by setValue are never observed, so the try/catch only catches
 * exceptions thrown while the write is being built. logOrderPlaced counts ordered quantities and
 * revenue, and logOrderStatusChanged later counts outcomes under the same shops/{shopOwnerUid} and
 * products paths.
 */
package com.bralaza.app

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Central place for logging analytics events to Firebase.
 *
 * Every call is wrapped in try/catch; if logging fails, the event is
 * silently dropped.
 *
 * Usage:
 *   AnalyticsLogger.logCartAdd(product, qty)
 *   AnalyticsLogger.logSearch(query, resultsCount, shopsCount, radiusKm, sortBy, category)
 *   AnalyticsLogger.logProductViewed(product)
 *   AnalyticsLogger.logOrderPlaced(request)
 *   AnalyticsLogger.logOrderStatusChanged(request, newStatus)
 *   AnalyticsLogger.logProductAdded(shopId, shopName, productName, price, category)
 *
 * Firebase Realtime Database structure:
 *
 *   analytics/
 *     ├─ events/
 *     │   ├─ {YYYY-MM}/      (monthly bucket)
 *     │   │   └─ (push ID) → event data
 *     ├─ daily/
 *     │   └─ {YYYY-MM-DD} → aggregated daily counts
 *     ├─ shops/
 *     │   └─ {shopUid}/stats → aggregated per shop
 *     ├─ products/
 *     │   └─ {shopUid}/{productId}/ → views, cartAdds, ordered, sold, revenue
 *     ├─ customers/
 *     │   └─ {customerUid}/profile  → aggregated customer info
 *     ├─ searches/
 *     │   └─ {YYYY-MM}/{pushId} → per-search event
 *     └─ searchTerms/
 *         └─ {term} → count, term
 */
object AnalyticsLogger {

    /**
     * Lazy, so the database instance is first requested on the first logging call rather than when
     * the object loads.
     */
    private val db: FirebaseDatabase by lazy { FirebaseDatabase.getInstance() }
    private val root: DatabaseReference by lazy { db.getReference("analytics") }

    /**
     * Events from a signed-out user are attributed to the literal id "anonymous" rather than
     * skipped.
     */
    private fun currentUid(): String {
        return FirebaseAuth.getInstance().currentUser?.uid ?: "anonymous"
    }

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
     * Locale.US keeps the digits ASCII so keys sort as text, such as yyyy-MM.
     */
    private fun monthKey(): String {
        val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
        return sdf.format(Date())
    }

    /**
     * Uses the device's default time zone, so an order placed just after local midnight goes into
     * the new day's bucket.
     */
    private fun todayKey(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date())
    }

    // ------------------------------------------------------------
    // 1. CART ADDITIONS
    // ------------------------------------------------------------
    fun logCartAdd(product: ProductResult, qty: Int) {
        try {
            // Only the raw event carries the customer id; the product counter is shared across all
            // customers.
            val customerId = currentUid()

            // Increment product add-to-cart counter
            root.child("products")
                .child(product.shopOwnerUid)
                .child(product.productId)
                .child("cartAdds")
                .setValue(ServerValue.increment(1))

            // Log the raw event
            val event = mapOf(
                "type" to "cart_item_added",
                "ts" to ServerValue.TIMESTAMP,
                "customerId" to customerId,
                "productId" to product.productId,
                "productName" to product.name,
                "shopId" to product.shopOwnerUid,
                "price" to product.price,
                "qty" to qty,
                "platform" to "android"
            )
            // push() generates a time-ordered unique key, so events within one month bucket do not
            // collide.
            root.child("events").child(monthKey()).push().setValue(event)
        } catch (_: Exception) { /* silent */ }
    }

    // ------------------------------------------------------------
    // 2. ORDER PLACED
    // ------------------------------------------------------------
    fun logOrderPlaced(request: ShopRequest) {
        try {
            // Each line item is copied into a small map, so the event keeps the names and prices
            // as they were at order time.
            val event = mutableMapOf<String, Any?>(
                "type" to "order_placed",
                "ts" to ServerValue.TIMESTAMP,
                "orderId" to request.orderId,
                "shopId" to request.shopOwnerUid,
                "shopName" to request.shopName,
                "customerId" to request.customerUid,
                "customerName" to request.customerName,
                "total" to request.total,
                "itemCount" to request.items.size,
                "items" to request.items.map { item ->
                    mapOf(
                        "name" to item.productName,
                        "qty" to item.qty,
                        "price" to item.price,
                        "productId" to item.productId
                    )
                },
                "market" to (request.items.firstOrNull()?.market ?: ""),
                "platform" to "android"
            )
            // The market is taken from the first item only; an order with no items records an
            // empty string.
            root.child("events").child(monthKey()).push().setValue(event)

            // Increment daily aggregates
            val today = todayKey()
            // The same todayKey value is used for the path and for the stored "date" field, so the
            // two always match.
            val daily = root.child("daily").child(today)
            daily.child("totalOrders").setValue(ServerValue.increment(1))
            // Revenue is added as the order total; for example, two orders of 12.5 and 7.5 on one
            // day leave totalRevenue at 20.0.
            daily.child("totalRevenue").setValue(ServerValue.increment(request.total))
            daily.child("date").setValue(today)

            // Increment shop aggregates
            val shop = root.child("shops").child(request.shopOwnerUid).child("stats")
            shop.child("totalOrders").setValue(ServerValue.increment(1))
            shop.child("totalRevenue").setValue(ServerValue.increment(request.total))
            // lastOrderAt and shopName are overwritten on every order, so they reflect the latest
            // order only.
            shop.child("lastOrderAt").setValue(ServerValue.TIMESTAMP)
            shop.child("shopName").setValue(request.shopName)

            // Per-product sales
            request.items.forEach { item ->
                val prod = root.child("products")
                    .child(request.shopOwnerUid)
                    .child(item.productId)
                // Quantity is widened to Long for the increment; "sold" is counted separately on
                // completion.
                prod.child("ordered").setValue(ServerValue.increment(item.qty.toLong()))
                // Line revenue is price × qty, for example 3 × 4.0 = 12.0 added to this product.
                prod.child("revenue").setValue(ServerValue.increment(item.price * item.qty))
                prod.child("name").setValue(item.productName)
            }

            // Customer profile
            val cust = root.child("customers").child(request.customerUid).child("profile")
            // Aggregates are keyed by customerUid from the request, not by the signed-in user.
            cust.child("totalOrders").setValue(ServerValue.increment(1))
            cust.child("totalSpent").setValue(ServerValue.increment(request.total))
            cust.child("lastOrderAt").setValue(ServerValue.TIMESTAMP)
            cust.child("name").setValue(request.customerName)

            // Customer-to-shop relationship
            val shopRel = root.child("customers")
                .child(request.customerUid)
                .child("shopFrequency")
                .child(request.shopOwnerUid)
            // Counts orders per shop for this customer: three orders at one shop leave its value
            // at 3.
            shopRel.setValue(ServerValue.increment(1))

        } catch (_: Exception) { /* silent */ }
    }

    // ------------------------------------------------------------
    // 3. ORDER STATUS CHANGED
    // ------------------------------------------------------------
    fun logOrderStatusChanged(request: ShopRequest, newStatus: String) {
        try {
            val event = mutableMapOf<String, Any?>(
                "type" to "order_status_changed",
                "ts" to ServerValue.TIMESTAMP,
                "orderId" to request.orderId,
                "shopId" to request.shopOwnerUid,
                "shopName" to request.shopName,
                "customerId" to request.customerUid,
                "newStatus" to newStatus,
                "total" to request.total,
                "platform" to "android"
            )
            root.child("events").child(monthKey()).push().setValue(event)

            // Update shop stats
            val shop = root.child("shops").child(request.shopOwnerUid).child("stats")
            // Uppercasing lets "completed" and "COMPLETED" match the same branch. Other statuses
            // write only the event. Each call increments again, so logging the same status twice
            // for one order counts it twice.
            when (newStatus.uppercase()) {
                "COMPLETED" -> {
                    // Completed revenue is tracked apart from totalRevenue, which logOrderPlaced
                    // already counted when the order was placed.
                    shop.child("completedOrders").setValue(ServerValue.increment(1))
                    shop.child("completedRevenue").setValue(ServerValue.increment(request.total))
                    val today = todayKey()
                    root.child("daily").child(today).child("completedOrders")
                        .setValue(ServerValue.increment(1))
                    // Per-product sold counter
                    request.items.forEach { item ->
                        root.child("products")
                            .child(request.shopOwnerUid)
                            .child(item.productId)
                            .child("sold")
                            .setValue(ServerValue.increment(item.qty.toLong()))
                    }
                }
                "CANCELLED", "REJECTED" -> {
                    // Cancelled and rejected orders share one counter and have no revenue
                    // adjustment.
                    shop.child("cancelledOrders").setValue(ServerValue.increment(1))
                }
                "ACCEPTED" -> {
                    shop.child("acceptedOrders").setValue(ServerValue.increment(1))
                }
            }
        } catch (_: Exception) { /* silent */ }
    }

    // ------------------------------------------------------------
    // 4. PRODUCT ADDED BY SELLER
    // ------------------------------------------------------------
    fun logProductAdded(shopId: String, shopName: String, productName: String, price: Double, category: String) {
        try {
            val event = mapOf(
                "type" to "product_added_by_seller",
                "ts" to ServerValue.TIMESTAMP,
                "shopId" to shopId,
                "shopName" to shopName,
                "productName" to productName,
                "price" to price,
                "category" to category,
                "platform" to "android"
            )
            root.child("events").child(monthKey()).push().setValue(event)

            // Update shop stats
            val shop = root.child("shops").child(shopId).child("stats")
            // Only a count is kept per shop; product details exist only in the raw event.
            shop.child("productsAdded").setValue(ServerValue.increment(1))
        } catch (_: Exception) { /* silent */ }
    }

    // ------------------------------------------------------------
    // 5. PRODUCT VIEWED BY CUSTOMER
    // ------------------------------------------------------------
    fun logProductViewed(product: ProductResult) {
        try {
            val customerId = currentUid()

            // Increment product view counter
            root.child("products")
                .child(product.shopOwnerUid)
                .child(product.productId)
                .child("views")
                .setValue(ServerValue.increment(1))

            // The view counter above is written before the event, so a failure while building the
            // event still leaves the count incremented.
            val event = mapOf(
                "type" to "product_viewed",
                "ts" to ServerValue.TIMESTAMP,
                "customerId" to customerId,
                "productId" to product.productId,
                "productName" to product.name,
                "shopId" to product.shopOwnerUid,
                "shopName" to product.shopName,
                "price" to product.price,
                "category" to product.category,
                "platform" to "android"
            )
            root.child("events").child(monthKey()).push().setValue(event)
        } catch (_: Exception) { /* silent */ }
    }

    // ------------------------------------------------------------
    // 6. SEARCH PERFORMED
    // ------------------------------------------------------------
    fun logSearch(query: String, resultsCount: Int, shopsCount: Int, radiusKm: Double, sortBy: String, category: String) {
        try {
            val customerId = currentUid()
            // The query is lowercased and trimmed, so "Rice " and "rice" are stored as the same
            // query.
            val event = mutableMapOf<String, Any?>(
                "type" to "search_performed",
                "ts" to ServerValue.TIMESTAMP,
                "customerId" to customerId,
                "query" to query.lowercase().trim(),
                "resultsCount" to resultsCount,
                "shopsCount" to shopsCount,
                "radiusKm" to radiusKm,
                "sortBy" to sortBy,
                "category" to category,
                "platform" to "android"
            )
            // Searches go into their own monthly tree rather than into events.
            root.child("searches").child(monthKey()).push().setValue(event)

            // Also increment search term counters
            val key = query.lowercase().trim()
                .replace(".", "_").replace("#", "_")
                .replace("$", "_").replace("/", "_")
                .take(50)

            // An empty or blank query gives an empty key, which would resolve to searchTerms
            // itself, so no term counter is written for it.
            if (key.isEmpty()) return
            // Keys are the sanitized query: '.', '#', '$' and '/' become underscores and the
            // result is cut to 50 characters. For example, "rice 5kg/bag" becomes "rice 5kg_bag".
            root.child("searchTerms").child(key).child("count")
                .setValue(ServerValue.increment(1))
            // Stores the trimmed query with its original case, so for terms that share a key, the
            // most recent spelling is kept.
            root.child("searchTerms").child(key).child("term")
                .setValue(query.trim())
        } catch (_: Exception) { /* silent */ }
    }
}

/*
 * Keeps one process-wide cart in memory, stores it as a JSON array in SharedPreferences and
 * mirrors it to the signed-in user's cart node in Firebase Realtime Database. Until init runs,
 * prefs is null and local reads and writes are skipped. Every mutating call follows the same path:
 * it changes items, notifies listeners, then calls syncToFirebase, which always saves locally and
 * writes remotely only for a signed-in user. loadCartFromFirebase fills the cart from the local
 * copy, then merges the remote copy once per load cycle.
 */
package com.bralaza.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.json.JSONArray
import org.json.JSONObject

object CartManager {

    private const val PREFS_NAME = "scn_cart"
    private const val KEY_CART   = "cart_json"

    private val items     = mutableListOf<CartItem>()
    /**
     * Set once a remote fetch has started; clearCart, forceReload and a missing user reset it so
     * the next load fetches again.
     */
    private var isLoaded  = false
    private val listeners = mutableListOf<() -> Unit>()
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns the backing list itself, so callers see later changes without calling again.
     */
    fun getItems(): List<CartItem> = items

    fun addItem(item: CartItem): Boolean {
        // Only one shop at a time
        if (items.isNotEmpty() && items.first().shopOwnerUid != item.shopOwnerUid) return false

        // Lines match by productId only, so adding a product already in the cart merges into its
        // line instead of adding a second one.
        val existing = items.find { it.productId == item.productId }
        if (existing != null) {
            // Example: stock 10, qty 8, adding 5 adds only 2. At or over stock this returns true
            // with no change and no sync. A stock of 0 falls back to the line's known stock, and
            // with none known, as in increaseQty, is no limit.
            val stock = if (item.availableStock > 0) item.availableStock else existing.availableStock
            val remainingStock = if (stock > 0) stock - existing.qty else item.qty
            if (remainingStock <= 0) return true
            existing.qty += item.qty.coerceAtMost(remainingStock)
            if (item.availableStock > 0) existing.availableStock = item.availableStock
        } else {
            // Guard: cap initial qty against stock in case caller passes qty > stock
            item.qty = item.qty.coerceAtMost(item.availableStock.coerceAtLeast(1))
            // With availableStock 0 the cap becomes 1, so an item of unknown stock enters with qty
            // 1; stock 10 with qty 15 enters as 10.
            items.add(item)
        }
        notifyListeners()
        syncToFirebase()
        return true
    }

    fun removeItem(item: CartItem) { items.remove(item); notifyListeners(); syncToFirebase() }

    fun increaseQty(item: CartItem): Boolean {
        if (item.availableStock > 0 && item.qty >= item.availableStock) {
            return false
        }
        item.qty++
        notifyListeners(); syncToFirebase()
        return true
    }

    fun decreaseQty(item: CartItem) {
        // remove matches by data-class equality on all fields and drops the first line equal to
        // item.
        if (item.qty > 1) item.qty-- else items.remove(item)
        notifyListeners(); syncToFirebase()
    }

    /**
     * Resetting isLoaded makes the next loadCartFromFirebase fetch the remote cart again; the now
     * empty cart is also synced.
     */
    fun clearCart() { items.clear(); isLoaded = false; notifyListeners(); syncToFirebase() }

    fun forceReload() {
        isLoaded = false
        loadCartFromFirebase()
    }

    fun addListener(listener: () -> Unit)    { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }
    private fun notifyListeners() { listeners.forEach { it() } }

    private fun getUid() = FirebaseAuth.getInstance().currentUser?.uid

    private fun restoreFromLocal() {
        // A missing key, or prefs still null before init, returns with the cart unchanged.
        val json = prefs?.getString(KEY_CART, null) ?: return
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Missing fields fall back to the defaults given here, so an entry without qty
                // restores with qty 0.
                items.add(CartItem(
                    productId      = obj.optString("productId"),
                    productName    = obj.optString("productName"),
                    price          = obj.optDouble("price", 0.0),
                    qty            = obj.optInt("qty", 0),
                    unit           = obj.optString("unit", "pcs"),
                    shopOwnerUid   = obj.optString("shopOwnerUid"),
                    shopName       = obj.optString("shopName"),
                    market         = obj.optString("market"),
                    availableStock = obj.optInt("availableStock", 0)
                ))
            }
            if (items.isNotEmpty()) {
                Log.d("CART_DEBUG", "Restored ${items.size} items from local cache")
                notifyListeners()
            }
        } catch (e: Exception) {
            Log.e("CART_DEBUG", "Failed to restore local cart: ${e.message}")
        }
    }

    private fun saveToLocal() {
        val arr = JSONArray()
        items.forEach { item ->
            val obj = JSONObject()
            obj.put("productId",      item.productId)
            obj.put("productName",    item.productName)
            obj.put("price",          item.price)
            obj.put("qty",            item.qty)
            obj.put("unit",           item.unit)
            obj.put("shopOwnerUid",   item.shopOwnerUid)
            obj.put("shopName",       item.shopName)
            obj.put("market",         item.market)
            obj.put("availableStock", item.availableStock)
            arr.put(obj)
        }
        prefs?.edit()?.putString(KEY_CART, arr.toString())?.apply()
    }

    private fun syncToFirebase() {
        // Saving locally first keeps the cart when no user is signed in or when the remote write
        // fails.
        saveToLocal()
        val uid = getUid() ?: return
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("cart")
            .setValue(items)
            .addOnSuccessListener  { Log.d("CART_DEBUG", "Cart synced to Firebase.") }
            .addOnFailureListener  { Log.d("CART_DEBUG", "Sync failed: ${it.message}") }
    }

    fun loadCartFromFirebase() {
        // Restoring only into an empty cart keeps the cached entries from being appended twice.
        if (items.isEmpty()) restoreFromLocal()
        if (isLoaded) return
        isLoaded = true
        // With no signed-in user the flag is reset, so a later call after sign-in can still fetch.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run { isLoaded = false; return }
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("cart").get()
            .addOnSuccessListener { snapshot ->
                val firebaseItems = snapshot.children.mapNotNull { it.getValue(CartItem::class.java) }
                // Keep the larger quantity when an item exists both locally and remotely
                val merged = firebaseItems.map { fbItem ->
                    val localItem = items.find { it.productId == fbItem.productId }
                    // Example: local qty 3 and remote qty 2 keeps the local line object; equal
                    // quantities keep the remote one.
                    if (localItem != null && localItem.qty > fbItem.qty) localItem else fbItem
                }.toMutableList()
                // Lines held only locally are appended after the remote ones, so lines added
                // before the fetch finished are not lost.
                items.forEach { localItem ->
                    if (merged.none { it.productId == localItem.productId }) merged.add(localItem)
                }
                items.clear()
                items.addAll(merged)
                Log.d("CART_DEBUG", "Cart merged from Firebase: ${items.size} items")
                notifyListeners()
            }
            .addOnFailureListener { Log.d("CART_DEBUG", "Failed to load cart: ${it.message}") }
    }
}

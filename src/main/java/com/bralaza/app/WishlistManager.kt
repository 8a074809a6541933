/*
 * Keeps the wishlisted shop ids as one string set in private SharedPreferences. Every change reads
 * the whole set through getAll, edits a copy and writes it back with save, so adding an id already
 * present or removing an absent one leaves the stored set unchanged.
 */
package com.bralaza.app

import android.content.Context

object WishlistManager {

    private const val PREFS_NAME = "BralaZaPrefs"
    private const val KEY_WISHLIST = "wishlist_shops"

    fun add(context: Context, shopUid: String) {
        val current = getAll(context).toMutableSet()
        current.add(shopUid)
        save(context, current)
    }

    fun remove(context: Context, shopUid: String) {
        val current = getAll(context).toMutableSet()
        current.remove(shopUid)
        save(context, current)
    }

    fun isWishlisted(context: Context, shopUid: String): Boolean {
        return shopUid in getAll(context)
    }

    fun getAll(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns a copy, so neither callers nor add and remove ever change the instance the
        // preferences hold.
        return prefs.getStringSet(KEY_WISHLIST, emptySet())?.toSet() ?: emptySet()
    }

    // Adds or removes the shop; returns true if it is wishlisted afterwards.
    fun toggle(context: Context, shopUid: String): Boolean {
        return if (isWishlisted(context, shopUid)) {
            remove(context, shopUid)
            false
        } else {
            add(context, shopUid)
            true
        }
    }

    private fun save(context: Context, set: Set<String>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_WISHLIST, set).apply()
    }
}

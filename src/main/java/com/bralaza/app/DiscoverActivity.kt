/*
 * Shows the customer's chosen market and city in a header and sends three tap targets (the search
 * bar and two cards) to other pages. The header is refilled from the "BralaZaPrefs" preferences on
 * every resume, so a location changed on another page shows up when the user comes back. The
 * search bar and the Browse Products card both open the same search page.
 */
package com.bralaza.app

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.TextView

/**
 * Customer Discover page. The search bar and both cards open existing pages:
 *   • Browse Shops    → BrowseShopsActivity
 *   • Browse Products → CustomerSearchActivity
 */
class DiscoverActivity : BaseCustomerActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var tvLocation: TextView

    /**
     * Missing keys fall back to the "Select …" placeholders, so the header is never blank. Market
     * goes on the first line and city on the second.
     */
    private fun updateLocationHeader() {
        val city   = prefs.getString("CITY",   "Select City")
        val market = prefs.getString("MARKET", "Select Market")
        tvLocation.text = "📍 $market\n$city"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)
        setupToolbar(getString(R.string.title_discover))

        prefs      = getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
        tvLocation = findViewById(R.id.tvLocation)

        // Search bar → product finder.
        findViewById<View>(R.id.searchContainer).setOnClickListener { openSearch(it) }

        findViewById<View>(R.id.cardBrowseShops).setOnClickListener { openBrowseShops(it) }
        findViewById<View>(R.id.cardBrowseProducts).setOnClickListener { openProductSearch(it) }
    }

    /**
     * The header is refreshed here rather than in onCreate so it also updates when the user
     * returns from another page.
     */
    override fun onResume() {
        super.onResume()
        updateLocationHeader()
    }

    /** Browse Shops → shops page. */
    fun openBrowseShops(view: View) {
        startActivity(Intent(this, BrowseShopsActivity::class.java))
    }

    /** Browse Products → product finder. */
    fun openProductSearch(view: View) {
        startActivity(Intent(this, CustomerSearchActivity::class.java))
    }

    /** Search bar → product finder. */
    fun openSearch(view: View) {
        startActivity(Intent(this, CustomerSearchActivity::class.java))
    }
}

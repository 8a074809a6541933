/*
 * Shows a shop owner's order statistics for today, the last seven days or all time. It reads
 * requests_by_owner/{uid} once into allRequests, newest first. applyPeriod then refills
 * periodRequests, the list the RequestAdapter holds, and recomputes orders, items sold, average
 * order value, revenue and the top product from the completed requests. The period chips only
 * change currentPeriod and re-run applyPeriod without reading the database again. The action
 * sheet's callback is the only path that reloads the data.
 */
package com.bralaza.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Calendar

class ShopOwnerDashboardActivity : AppCompatActivity() {

    private lateinit var chipToday: TextView
    private lateinit var chipWeek: TextView
    private lateinit var chipAll: TextView
    private lateinit var tvTotalOrders: TextView
    private lateinit var tvTotalItemsSold: TextView
    private lateinit var tvAvgOrderValue: TextView
    private lateinit var tvRevenue: TextView
    private lateinit var tvRevenueSubtext: TextView
    private lateinit var cardTopProduct: View
    private lateinit var tvTopProductName: TextView
    private lateinit var tvTopProductSold: TextView
    private lateinit var rvOrders: RecyclerView
    private lateinit var emptyOrdersState: View
    private lateinit var adapter: RequestAdapter

    /**
     * Each load clears and refills this in place, sorted newest first; applyPeriod only reads it.
     */
    private val allRequests = ArrayList<ShopRequest>()
    /**
     * The adapter holds this same list object, so it is cleared and refilled rather than replaced,
     * and notifyDataSetChanged then shows the new rows.
     */
    private val periodRequests = ArrayList<ShopRequest>()
    /**
     * Holds "TODAY", "WEEK" or "ALL". periodStart treats any value other than "ALL" or "WEEK" like
     * "TODAY".
     */
    private var currentPeriod = "TODAY"

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_owner_dashboard)

        chipToday        = findViewById(R.id.chipToday)
        chipWeek         = findViewById(R.id.chipWeek)
        chipAll          = findViewById(R.id.chipAll)
        tvTotalOrders    = findViewById(R.id.tvTotalOrders)
        tvTotalItemsSold = findViewById(R.id.tvTotalItemsSold)
        tvAvgOrderValue  = findViewById(R.id.tvAvgOrderValue)
        tvRevenue        = findViewById(R.id.tvTodayRevenue)
        tvRevenueSubtext = findViewById(R.id.tvRevenueSubtext)
        cardTopProduct   = findViewById(R.id.cardTopProduct)
        tvTopProductName = findViewById(R.id.tvTopProductName)
        tvTopProductSold = findViewById(R.id.tvTopProductSold)
        rvOrders         = findViewById(R.id.rvOrders)
        emptyOrdersState = findViewById(R.id.emptyOrdersState)

        findViewById<View>(R.id.btnBackDashboard).setOnClickListener { finish() }
        chipToday.setOnClickListener { setPeriod("TODAY") }
        chipWeek.setOnClickListener  { setPeriod("WEEK") }
        chipAll.setOnClickListener   { setPeriod("ALL") }

        rvOrders.layoutManager = LinearLayoutManager(this)
        // The sheet reports a copy with only the status changed, so the list is read again to
        // pick up everything else it wrote.
        adapter = RequestAdapter(periodRequests) { request ->
            RequestActionBottomSheet(request) { loadRequests() }
                .show(supportFragmentManager, "RequestActionSheet")
        }
        rvOrders.adapter = adapter

        // Styles the chips before the first load, so "TODAY" shows as selected while the read is
        // pending.
        updateChipStyles()
        loadRequests()
    }

    /**
     * Resolved on first use and then kept for the life of the activity; with no signed-in user the
     * empty string is passed to ShopSession.resolve.
     */
    private val shopOwnerUid: String by lazy {
        ShopSession.resolve(FirebaseAuth.getInstance().currentUser?.uid ?: "")
    }

    private fun loadRequests() {
        // With no owner id there is nothing to read, but the empty state and zero totals are still
        // drawn.
        if (shopOwnerUid.isEmpty()) { applyPeriod(); return }
        FirebaseDatabase.getInstance().getReference("requests_by_owner").child(shopOwnerUid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    allRequests.clear()
                    for (child in snapshot.children) {
                        // Children that are not objects are skipped, so only map-shaped entries
                        // are handed to getValue.
                        if (child.value is Map<*, *>) {
                            child.getValue(ShopRequest::class.java)?.let { allRequests.add(it) }
                        }
                    }
                    // The period filter keeps this order, so the list always shows the newest
                    // order first.
                    allRequests.sortByDescending { it.timestamp }
                    applyPeriod()
                }

                // On a failed read the screen is still drawn from whatever allRequests already
                // holds.
                override fun onCancelled(error: DatabaseError) {
                    Log.e("Dashboard", "Load error: ${error.message}")
                    applyPeriod()
                }
            })
    }

    /**
     * Filters the data already loaded; it does not read the database again.
     */
    private fun setPeriod(period: String) {
        currentPeriod = period
        updateChipStyles()
        applyPeriod()
    }

    private fun updateChipStyles() {
        val white = ContextCompat.getColor(this, R.color.white)
        val text  = ContextCompat.getColor(this, R.color.scn_text_primary)
        listOf("TODAY" to chipToday, "WEEK" to chipWeek, "ALL" to chipAll).forEach { (period, chip) ->
            val selected = period == currentPeriod
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_active else R.drawable.bg_chip_inactive)
            chip.setTextColor(if (selected) white else text)
        }
    }

    /**
     * Today starts at local midnight; the week is today and the six days before it, like the
     * admin dashboard's last seven days.
     */
    private fun periodStart(): Long {
        // Returning 0 lets every request pass the timestamp filter.
        if (currentPeriod == "ALL") return 0L
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // On a Wednesday at 15:30 this gives midnight of the previous Thursday: today plus six
        // earlier days, seven calendar days in all.
        if (currentPeriod == "WEEK") cal.add(Calendar.DAY_OF_YEAR, -6)
        return cal.timeInMillis
    }

    private fun applyPeriod() {
        val start = periodStart()
        periodRequests.clear()
        // The start is inclusive: a request stamped exactly at midnight belongs to today.
        periodRequests.addAll(allRequests.filter { it.timestamp >= start })

        // Every request placed in the period is an order; only completed ones count as sales,
        // as in the analytics counters and the reliability score.
        val completed = periodRequests.filter { it.status.uppercase() == "COMPLETED" }
        val revenue = completed.sumOf { it.total }
        val itemsSold = completed.sumOf { req -> req.items.sumOf { it.qty } }
        // Revenue 300.0 over 4 completed orders gives 75.0; with no completed orders the average
        // is shown as 0.0 and there is no division.
        val avgOrder = if (completed.isNotEmpty()) revenue / completed.size else 0.0

        tvTotalOrders.text = periodRequests.size.toString()
        tvTotalItemsSold.text = itemsSold.toString()
        tvAvgOrderValue.text = getString(R.string.amount_format, avgOrder)
        tvRevenue.text = getString(R.string.amount_format, revenue)
        tvRevenueSubtext.text = getString(R.string.dash_from_orders_fmt, completed.size)

        val soldByProduct = HashMap<String, Int>()
        completed.forEach { req ->
            req.items.forEach { item ->
                if (item.productName.isNotEmpty()) {
                    // Two completed orders with 2 and 3 of the same product add up to 5 for that
                    // name; items with an empty name are left out.
                    soldByProduct[item.productName] = (soldByProduct[item.productName] ?: 0) + item.qty
                }
            }
        }
        // Among products with equal counts, the one picked depends on the HashMap's iteration
        // order.
        val top = soldByProduct.maxByOrNull { it.value }
        if (top != null) {
            tvTopProductName.text = top.key
            tvTopProductSold.text = "${top.value} ${getString(R.string.dash_units_sold)}"
            cardTopProduct.visibility = View.VISIBLE
        } else {
            // With no completed sales in the period the card is hidden, not left showing an older
            // product.
            cardTopProduct.visibility = View.GONE
        }

        // The whole list was replaced, so a full refresh is used rather than item-level
        // notifications.
        adapter.notifyDataSetChanged()
        emptyOrdersState.visibility = if (periodRequests.isEmpty()) View.VISIBLE else View.GONE
        rvOrders.visibility = if (periodRequests.isEmpty()) View.GONE else View.VISIBLE
    }
}

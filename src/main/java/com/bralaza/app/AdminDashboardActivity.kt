/*
 * An admin-only Android screen reads Firebase Realtime Database nodes once each and shows platform
 * totals, a revenue-ranked shop list and the most frequent search terms. onCreate checks
 * AdminGate, binds every view, then starts three independent loaders whose single-value callbacks
 * write straight into the bound views, so results can arrive in any order. The period chips only
 * restyle themselves and re-run loadPlatformStats; the shop list and search terms load once per
 * onCreate. The shop ranking chains two reads, shop metadata first and then analytics/shops,
 * joined by shop key into AdminShopRow items for the inner adapter.
 */
package com.bralaza.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AdminDashboardActivity : AppCompatActivity() {

    /**
     * Hands the framework the context returned by LocaleHelper.onAttach instead of the raw one, so
     * resources for this activity resolve through that returned context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * Created on first use, which only happens in the loaders called after the admin check, so a
     * rejected user never touches the database instance.
     */
    private val db by lazy { FirebaseDatabase.getInstance() }

    /**
     * All of these lateinit views are assigned in onCreate right after setContentView; any
     * database callback that fired before that would throw, which is why every loader is started
     * only after the bindings.
     */
    private lateinit var tvTotalShops: TextView
    private lateinit var tvTotalCustomers: TextView
    private lateinit var tvTodayOrders: TextView
    private lateinit var tvTodayRevenue: TextView
    private lateinit var tvAllTimeOrders: TextView
    private lateinit var tvAllTimeRevenue: TextView
    private lateinit var tvWeekOrders: TextView
    private lateinit var tvWeekRevenue: TextView
    private lateinit var rvShops: RecyclerView
    private lateinit var shopProgress: ProgressBar
    private lateinit var tvShopsEmpty: TextView
    private lateinit var llSearchTerms: LinearLayout
    private lateinit var tvSearchEmpty: TextView
    private lateinit var chipToday: TextView
    private lateinit var chipWeek: TextView
    private lateinit var chipAll: TextView

    /**
     * Holds "TODAY", "WEEK" or "ALL"; updateChipStyles compares against these exact strings to
     * pick the highlighted chip.
     */
    private var currentPeriod = "TODAY"

    /**
     * One shop joined from the shops node and its analytics stats; missing stats default to zero,
     * and a lastOrderAt of 0 is what the adapter reads as no orders yet.
     */
    data class AdminShopRow(
        val shopId      : String,
        val name        : String,
        val market      : String,
        val totalOrders : Long,
        val completedOrders: Long,
        val totalRevenue: Double,
        val lastOrderAt : Long,
        val isOpen      : Boolean
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * The return is needed because finish() does not stop execution; without it a non-admin
         * would still inflate the layout and start every read.
         */
        if (!AdminGate.isAdmin()) { finish(); return }

        setContentView(R.layout.activity_admin_dashboard)

        tvTotalShops     = findViewById(R.id.tvAdminTotalShops)
        tvTotalCustomers = findViewById(R.id.tvAdminTotalCustomers)
        tvTodayOrders    = findViewById(R.id.tvAdminTodayOrders)
        tvTodayRevenue   = findViewById(R.id.tvAdminTodayRevenue)
        tvAllTimeOrders  = findViewById(R.id.tvAdminAllTimeOrders)
        tvAllTimeRevenue = findViewById(R.id.tvAdminAllTimeRevenue)
        tvWeekOrders     = findViewById(R.id.tvAdminWeekOrders)
        tvWeekRevenue    = findViewById(R.id.tvAdminWeekRevenue)
        rvShops          = findViewById(R.id.rvAdminShops)
        shopProgress     = findViewById(R.id.adminShopProgress)
        tvShopsEmpty     = findViewById(R.id.tvAdminShopsEmpty)
        llSearchTerms    = findViewById(R.id.llSearchTerms)
        tvSearchEmpty    = findViewById(R.id.tvSearchTermsEmpty)
        chipToday        = findViewById(R.id.chipAdminToday)
        chipWeek         = findViewById(R.id.chipAdminWeek)
        chipAll          = findViewById(R.id.chipAdminAll)

        /**
         * The RecyclerView shows nothing until it has a layout manager, so this is set before any
         * adapter can arrive from loadShopStats.
         */
        rvShops.layoutManager = LinearLayoutManager(this)

        chipToday.setOnClickListener { setPeriod("TODAY") }
        chipWeek.setOnClickListener  { setPeriod("WEEK")  }
        chipAll.setOnClickListener   { setPeriod("ALL")   }

        /**
         * Applied once up front so the default TODAY chip is highlighted before any click.
         */
        updateChipStyles()

        findViewById<View>(R.id.btnAdminBack).setOnClickListener { finish() }

        /**
         * These three start reads in parallel; none waits for another, and each fills only its own
         * views.
         */
        loadPlatformStats()
        loadShopStats()
        loadSearchTerms()
    }

    private fun setPeriod(period: String) {
        currentPeriod = period
        updateChipStyles()
        loadPlatformStats()
    }

    private fun updateChipStyles() {
        val grey  = ContextCompat.getColor(this, R.color.scn_primary_light)
        val green = ContextCompat.getColor(this, R.color.scn_primary)
        val white = ContextCompat.getColor(this, R.color.white)
        // The chip whose key matches currentPeriod gets white text on the primary colour; the
        // others get the light colour on 0, which as an ARGB int is fully transparent.
        listOf(Pair("TODAY", chipToday), Pair("WEEK", chipWeek), Pair("ALL", chipAll)).forEach { (period, chip) ->
            chip.setTextColor(if (currentPeriod == period) white else grey)
            chip.setBackgroundColor(if (currentPeriod == period) green else 0)
        }
    }

    /**
     * Each block below is an independent one-shot read; an empty onCancelled leaves that view with
     * whatever text it already had.
     */
    private fun loadPlatformStats() {
        // Total shops
        db.getReference("shops").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                // childrenCount counts only the direct children of shops, one per shop id.
                tvTotalShops.text = snap.childrenCount.toString()
            }
            override fun onCancelled(e: DatabaseError) {}
        })

        // Total customers
        db.getReference("analytics").child("customers")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    tvTotalCustomers.text = snap.childrenCount.toString()
                }
                override fun onCancelled(e: DatabaseError) {}
            })

        // Locale.US keeps the key in ASCII digits whatever the device language, while the date
        // itself follows the device's default time zone.
        val sdf   = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = sdf.format(Date())

        // Today's stats from daily summary
        db.getReference("analytics").child("daily").child(today)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    val orders  = snap.child("totalOrders").getValue(Long::class.java) ?: 0L
                    val revenue = snap.child("totalRevenue").getValue(Double::class.java) ?: 0.0
                    tvTodayOrders.text  = orders.toString()
                    // "%,.0f" rounds to whole units with grouping, so 123456.7 becomes ₹123,457 in
                    // an English locale.
                    tvTodayRevenue.text = "₹${String.format("%,.0f", revenue)}"
                }
                override fun onCancelled(e: DatabaseError) {}
            })

        // Last 7 days aggregated
        val cal = Calendar.getInstance()
        val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The calendar is reset to now on every step so offsets are from today rather than
        // cumulative; it = 0 is today and it = 6 is six days back, with DAY_OF_YEAR rolling across
        // month and year ends.
        val last7 = (0..6).map {
            cal.time = Date()
            cal.add(Calendar.DAY_OF_YEAR, -it)
            dateFmt.format(cal.time)
        }
        // These accumulators are captured by the seven callbacks below; Firebase delivers listener
        // callbacks on the main thread, so the updates do not interleave.
        var weekOrders  = 0L
        var weekRevenue = 0.0
        var weekDone    = 0
        // Writes the week views only when the seventh response, success or failure, arrives, so a
        // partial sum is never displayed.
        fun dayDone() {
            weekDone++
            if (weekDone == last7.size) {
                tvWeekOrders.text  = weekOrders.toString()
                tvWeekRevenue.text = "₹${String.format("%,.0f", weekRevenue)}"
            }
        }
        last7.forEach { day ->
            db.getReference("analytics").child("daily").child(day)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snap: DataSnapshot) {
                        weekOrders  += snap.child("totalOrders").getValue(Long::class.java) ?: 0L
                        weekRevenue += snap.child("totalRevenue").getValue(Double::class.java) ?: 0.0
                        dayDone()
                    }
                    // A failed day still counts toward the seven so a partial week can finish. If
                    // every read fails, the week shows zero.
                    override fun onCancelled(e: DatabaseError) {
                        dayDone()
                    }
                })
        }

        // All-time — sum across all shop stats
        db.getReference("analytics").child("shops")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // Sums stats over every child of analytics/shops, including ids that have no
                // matching entry under shops; a shop with no stats node adds zero.
                override fun onDataChange(snap: DataSnapshot) {
                    var totalOrders  = 0L
                    var totalRevenue = 0.0
                    snap.children.forEach { shopNode ->
                        val s = shopNode.child("stats")
                        totalOrders  += s.child("totalOrders").getValue(Long::class.java) ?: 0L
                        totalRevenue += s.child("totalRevenue").getValue(Double::class.java) ?: 0.0
                    }
                    tvAllTimeOrders.text  = totalOrders.toString()
                    tvAllTimeRevenue.text = "₹${String.format("%,.0f", totalRevenue)}"
                }
                override fun onCancelled(e: DatabaseError) {}
            })
    }

    private fun loadSearchTerms() {
        // limitToLast(15) on a count ordering keeps the 15 highest counts; ties at the cutoff are
        // decided by the database's key ordering.
        db.getReference("analytics").child("searchTerms")
            .orderByChild("count").limitToLast(15)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snap: DataSnapshot) {
                    // orderByChild asc order → reverse
                    val terms = snap.children.mapNotNull { child ->
                        val term  = child.child("term").getValue(String::class.java) ?: child.key ?: return@mapNotNull null
                        val count = child.child("count").getValue(Long::class.java) ?: 0L
                        Pair(term, count)
                    }.sortedByDescending { it.second }

                    // Cleared before the empty check so an empty result also removes any
                    // previously drawn rows.
                    llSearchTerms.removeAllViews()
                    if (terms.isEmpty()) {
                        tvSearchEmpty.visibility = View.VISIBLE
                        return
                    }
                    tvSearchEmpty.visibility = View.GONE
                    // After the descending sort the first entry holds the largest count; coercing
                    // to 1 keeps the width division below from dividing by zero when every count
                    // is 0.
                    val maxCount = terms.first().second.coerceAtLeast(1L)

                    terms.forEach { (term, count) ->
                        val row = layoutInflater.inflate(R.layout.item_admin_search_term, llSearchTerms, false)
                        row.findViewById<TextView>(R.id.tvSearchTerm).text = term.replaceFirstChar { it.uppercase() }
                        row.findViewById<TextView>(R.id.tvSearchCount).text = count.toString()
                        val bar = row.findViewById<android.view.View>(R.id.viewSearchBar)
                        // Posted so it runs after layout, when the parent's width is known; a
                        // parent 600 px wide with count 30 and maxCount 120 gives a 150 px bar,
                        // and the floor of 8 px keeps zero-count terms visible.
                        bar.post {
                            val parentWidth = (bar.parent as android.view.View).width
                            val lp = bar.layoutParams
                            lp.width = ((parentWidth * count.toFloat() / maxCount).toInt()).coerceAtLeast(8)
                            bar.layoutParams = lp
                        }
                        llSearchTerms.addView(row)
                    }
                }
                override fun onCancelled(e: DatabaseError) {}
            })
    }

    private fun loadShopStats() {
        // The spinner is hidden on every exit path below: success, empty result, or either read
        // failing.
        shopProgress.visibility = View.VISIBLE

        // Load shop names/markets, then their analytics
        db.getReference("shops").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(shopSnap: DataSnapshot) {
                // Build lookup map: shopId → (name, market, isOpen)
                val shopMeta = mutableMapOf<String, Triple<String, String, Boolean>>()
                shopSnap.children.forEach { s ->
                    val id     = s.key ?: return@forEach
                    val name   = s.child("name").getValue(String::class.java) ?: "Shop"
                    val market = s.child("market").getValue(String::class.java) ?: ""
                    // A shop with no isOpen field is treated as open and gets the green dot.
                    val isOpen = s.child("isOpen").getValue(Boolean::class.java) ?: true
                    shopMeta[id] = Triple(name, market, isOpen)
                }

                db.getReference("analytics").child("shops")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(analyticsSnap: DataSnapshot) {
                            // Rows come only from shopMeta, so analytics entries without a shop
                            // node are dropped, while shops without analytics appear with zeroed
                            // stats; the list is then ordered by revenue, highest first.
                            val rows = shopMeta.map { (id, meta) ->
                                val stats = analyticsSnap.child(id).child("stats")
                                AdminShopRow(
                                    shopId          = id,
                                    name            = meta.first,
                                    market          = meta.second,
                                    totalOrders     = stats.child("totalOrders").getValue(Long::class.java) ?: 0L,
                                    completedOrders = stats.child("completedOrders").getValue(Long::class.java) ?: 0L,
                                    totalRevenue    = stats.child("totalRevenue").getValue(Double::class.java) ?: 0.0,
                                    lastOrderAt     = stats.child("lastOrderAt").getValue(Long::class.java) ?: 0L,
                                    isOpen          = meta.third
                                )
                            }.sortedByDescending { it.totalRevenue }

                            shopProgress.visibility = View.GONE

                            if (rows.isEmpty()) {
                                tvShopsEmpty.visibility = View.VISIBLE
                                return
                            }
                            tvShopsEmpty.visibility = View.GONE
                            // A new adapter is built from the fresh row list instead of mutating
                            // an existing one.
                            rvShops.adapter = AdminShopAdapter(rows)
                        }
                        override fun onCancelled(e: DatabaseError) {
                            shopProgress.visibility = View.GONE
                        }
                    })
            }
            override fun onCancelled(e: DatabaseError) {
                shopProgress.visibility = View.GONE
            }
        })
    }

    /**
     * Displays a fixed list given at construction; the view holder keeps only the row's root view,
     * and each bind looks its children up by id.
     */
    inner class AdminShopAdapter(private val items: List<AdminShopRow>) :
        RecyclerView.Adapter<AdminShopAdapter.VH>() {

        inner class VH(val view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_admin_shop_row, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = items[position]
            val v   = holder.view

            v.findViewById<TextView>(R.id.tvAdminShopName).text    = row.name
            v.findViewById<TextView>(R.id.tvAdminShopMarket).text  = row.market
            v.findViewById<TextView>(R.id.tvAdminShopRevenue).text =
                "₹${String.format("%,.0f", row.totalRevenue)}"
            v.findViewById<TextView>(R.id.tvAdminShopOrders).text  = "${row.totalOrders} orders"
            // Integer division floors the percentage, so 7 completed of 9 gives 700 / 9 = 77%; the
            // guard avoids dividing by zero for shops with no orders.
            val fulfil = if (row.totalOrders > 0)
                "${(row.completedOrders * 100 / row.totalOrders)}% fulfilled" else "No orders yet"
            v.findViewById<TextView>(R.id.tvAdminShopCompletion).text = fulfil

            // Status dot
            val dot = v.findViewById<View>(R.id.viewAdminShopStatusDot)
            dot.setBackgroundResource(if (row.isOpen) R.drawable.bg_dot_green else R.drawable.bg_dot_grey)

            // Last order label
            val lastOrderLabel = if (row.lastOrderAt > 0) {
                // Elapsed time is measured against the device clock and both divisions floor: 90
                // minutes gives diffHr 1, shown as 1h ago, and 30 hours gives diffHr 30 and
                // diffDay 1, shown as 1d ago.
                val diffMs  = System.currentTimeMillis() - row.lastOrderAt
                val diffHr  = diffMs / (1000 * 60 * 60)
                val diffDay = diffMs / (1000 * 60 * 60 * 24)
                when {
                    // A timestamp ahead of the device clock makes diffHr negative and also lands
                    // in this branch.
                    diffHr < 1L  -> "Last order < 1 hr ago"
                    diffHr < 24L -> "Last order ${diffHr}h ago"
                    else         -> "Last order ${diffDay}d ago"
                }
            } else "No orders yet"
            v.findViewById<TextView>(R.id.tvAdminShopLastOrder).text = lastOrderLabel
        }
    }
}

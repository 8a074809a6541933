/*
 * Shows one shop's reviews, read once from Firebase Realtime Database under reviews/<owner uid>
 * taken from the launching intent. onCreate binds the views and either calls loadReviews or, when
 * no uid came in, goes straight to showEmpty. The one-shot listener hands a non-empty,
 * newest-first list to showReviews, and sends no reviews or a cancelled read to showEmpty.
 * showReviews fills the summary header using starsText, adds one distribution row per star level
 * using buildStarRow, and sets the list adapter.
 */
package com.bralaza.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlin.math.roundToInt

class ShopReviewsActivity : AppCompatActivity() {

    private lateinit var recyclerReviews: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvAvgRating: TextView
    private lateinit var tvAvgStars: TextView
    private lateinit var tvReviewCount: TextView
    private lateinit var containerStarBars: LinearLayout

    private var shopOwnerUid = ""
    private var shopName     = ""

    companion object {
        const val EXTRA_SHOP_OWNER_UID = "SHOP_OWNER_UID"
        const val EXTRA_SHOP_NAME      = "SHOP_NAME"
    }

    /**
     * The base context is wrapped by LocaleHelper.onAttach before the activity uses it, so strings
     * such as the toolbar title resolve through that wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_reviews)

        shopOwnerUid = intent.getStringExtra(EXTRA_SHOP_OWNER_UID) ?: ""
        shopName     = intent.getStringExtra(EXTRA_SHOP_NAME) ?: "Shop"

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = getString(R.string.reviews_title_fmt, shopName)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        recyclerReviews  = findViewById(R.id.recyclerReviews)
        emptyState       = findViewById(R.id.emptyState)
        progressBar      = findViewById(R.id.progressBar)
        tvAvgRating      = findViewById(R.id.tvAvgRating)
        tvAvgStars       = findViewById(R.id.tvAvgStars)
        tvReviewCount    = findViewById(R.id.tvReviewCount)
        containerStarBars = findViewById(R.id.containerStarBars)

        recyclerReviews.layoutManager = LinearLayoutManager(this)

        // A missing or empty uid skips the database query, which would otherwise read a child with
        // an empty key.
        if (shopOwnerUid.isNotEmpty()) loadReviews() else showEmpty()
    }

    private fun loadReviews() {
        progressBar.visibility = View.VISIBLE
        // A single read is made, so reviews added after the screen opens are not shown until it is
        // reopened.
        FirebaseDatabase.getInstance().getReference("reviews").child(shopOwnerUid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    progressBar.visibility = View.GONE
                    // Children whose getValue returns null are dropped rather than failing the
                    // whole list.
                    val list = mutableListOf<Review>().apply { for (child in snapshot.children) child.getValue(Review::class.java)?.let { add(it) } }
                    // This sorts newest first by timestamp; the size check only skips sorting when
                    // there is nothing to reorder.
                    if (list.size > 1) list.sortByDescending { it.timestamp }

                    if (list.isEmpty()) { showEmpty(); return }
                    showReviews(list)
                }
                override fun onCancelled(error: DatabaseError) {
                    progressBar.visibility = View.GONE
                    showEmpty()
                }
            })
    }

    private fun showReviews(reviews: List<Review>) {
        emptyState.visibility    = View.GONE
        recyclerReviews.visibility = View.VISIBLE

        // Callers pass only a non-empty list, so average() never sees zero items here.
        val avg   = reviews.map { it.rating }.average().toFloat()
        val total = reviews.size

        // Star bar counts (index 1-5)
        val barCounts = IntArray(6)
        // Each rating is rounded and clamped into buckets 1 to 5, so 4.6 counts toward 5 and 0
        // counts toward 1; index 0 stays unused.
        reviews.forEach { r -> barCounts[r.rating.roundToInt().coerceIn(1, 5)]++ }

        // Header
        tvAvgRating.text = "%.1f".format(avg)
        tvAvgStars.text  = starsText(avg)
        // Exactly one review uses the singular string; any other count is formatted into the
        // plural one.
        tvReviewCount.text = if (total == 1)
            getString(R.string.review_count_one) else getString(R.string.review_count_fmt, total)

        // Star distribution bars
        containerStarBars.removeAllViews()
        // Rows are appended from 5 down to 1, so the highest rating appears at the top.
        for (star in 5 downTo 1) {
            containerStarBars.addView(buildStarRow(star, barCounts[star], total))
        }

        recyclerReviews.adapter = ReviewAdapter(reviews)
    }

    private fun buildStarRow(star: Int, cnt: Int, total: Int): View {
        val row = LayoutInflater.from(this)
            .inflate(R.layout.item_star_bar_row, containerStarBars, false)
        row.findViewById<TextView>(R.id.tvStarLabel).text = "$star ?"
        val bar = row.findViewById<ProgressBar>(R.id.starProgressBar)
        row.findViewById<TextView>(R.id.tvBarCount).text = cnt.toString()
        // The bar fills in proportion cnt/total, so 3 of 12 reviews fills a quarter; the floor of
        // 1 keeps max above zero.
        bar.max      = total.coerceAtLeast(1)
        bar.progress = cnt
        return row
    }

    /**
     * Also hides the progress bar, because this can be reached straight from onCreate without
     * loadReviews.
     */
    private fun showEmpty() {
        progressBar.visibility = View.GONE
        recyclerReviews.visibility = View.GONE
        emptyState.visibility  = View.VISIBLE
        tvAvgRating.text   = "\ufffd"
        tvAvgStars.text    = "☆☆☆☆☆"
        tvReviewCount.text = getString(R.string.review_count_zero)
    }

    /**
     * Whole stars come from the integer part and a half star from a fraction of at least 0.5, so
     * 3.7 gives 3 full, 1 half, 1 empty and 5.0 gives 5 full.
     */
    private fun starsText(r: Float): String {
        val full  = r.toInt().coerceIn(0, 5)
        val half  = if (r - full >= 0.5f) 1 else 0
        val empty = (5 - full - half).coerceAtLeast(0)
        return "⭐".repeat(full) + (if (half == 1) "⯪" else "") + "☆".repeat(empty)
    }
}

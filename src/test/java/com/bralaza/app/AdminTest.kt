/*
 * Robolectric tests for the admin dashboard and its gate. The first test seeds three shops and two
 * older daily analytics nodes, then logs searches, orders, a status change and a new product
 * through AnalyticsLogger while switching the signed-in user, and finally opens the dashboard as a
 * uid the gate accepts. It checks the counters, the per-shop rows in revenue order and the top
 * search terms. The second test shows that signed-out and ordinary users are sent away before the
 * layout is set.
 */
package com.bralaza.app

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bralaza.app.TestSupport.idle
import com.bralaza.app.TestSupport.signIn
import com.bralaza.app.TestSupport.text
import com.bralaza.app.TestSupport.write
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Issue 13: the admin dashboard over the analytics that AnalyticsLogger writes, and its gate. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {

    @Before
    fun setUp() = TestSupport.reset()

    private fun order(id: String, shop: String, name: String, customer: String, total: Double) =
        ShopRequest(orderId = id, shopOwnerUid = shop, shopName = name, customerUid = customer,
            customerName = "C $customer", total = total,
            items = listOf(CartItem(productId = "p$id", productName = "Milk", price = total, qty = 1)))

    /**
     * Date key n days back from now at 86,400,000 ms a day, in yyyy-MM-dd with Locale.US so the
     * digits stay ASCII; daysAgo(3) is the key three days before today.
     */
    private fun daysAgo(n: Int) =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() - n * 86_400_000L))

    @Test
    fun dashboardShowsCountsTotalsShopsAndTopSearchTerms() {
        for ((id, name) in listOf("shop1" to "Corner", "shop2" to "Dairy", "shop3" to "New Shop"))
            write("shops/$id", mapOf("name" to name, "market" to "Main Bazaar"))
        write("analytics/daily/${daysAgo(3)}", mapOf("totalOrders" to 4, "totalRevenue" to 400.0))
        write("analytics/daily/${daysAgo(10)}", mapOf("totalOrders" to 50, "totalRevenue" to 9000.0))

        signIn("c1")
        // "milk" and "Milk " count as one term once trimmed and case is ignored, as do the three
        // bread entries; the search count is 2 for milk, 3 for bread and 1 for rice.
        listOf("milk", "Milk ", "rice", "bread", "Bread", "bread").forEach {
            AnalyticsLogger.logSearch(it, 3, 1, 5.0, "distance", "")
        }
        val first = order("o1", "shop1", "Corner", "c1", 100.0)
        AnalyticsLogger.logOrderPlaced(first)
        AnalyticsLogger.logOrderPlaced(order("o2", "shop1", "Corner", "c1", 50.0))
        signIn("c2")
        AnalyticsLogger.logOrderPlaced(order("o3", "shop2", "Dairy", "c2", 500.0))
        // The status change and the new product are each logged while the acting shop's uid is
        // signed in.
        signIn("shop1")
        AnalyticsLogger.logOrderStatusChanged(first, "COMPLETED")
        signIn("shop3")
        AnalyticsLogger.logProductAdded("shop3", "New Shop", "Tea", 40.0, "Grocery")
        idle()

        signIn("ADMIN_UID_PLACEHOLDER_1")
        val a = Robolectric.buildActivity(AdminDashboardActivity::class.java).setup().get()
        idle()
        assertFalse(a.isFinishing)
        // Shops 3; customers 2 (c1 and c2 ordered); today 3 orders and 100+50+500 = ₹650; the week
        // adds the node of three days ago, 3+4 = 7 orders and ₹1,050, while the one of ten days
        // ago falls outside; the all-time figures equal today's, so neither seeded daily node
        // enters them.
        assertEquals(listOf("3", "2", "3", "₹650", "7", "₹1,050", "3", "₹650"), listOf(
            R.id.tvAdminTotalShops, R.id.tvAdminTotalCustomers, R.id.tvAdminTodayOrders, R.id.tvAdminTodayRevenue,
            R.id.tvAdminWeekOrders, R.id.tvAdminWeekRevenue, R.id.tvAdminAllTimeOrders, R.id.tvAdminAllTimeRevenue,
        ).map { a.text(it) })

        val rv = a.findViewById<RecyclerView>(R.id.rvAdminShops)
        // Measuring and laying out the list at 1080×1920 makes it create a holder for each of the
        // three rows, so findViewHolderForAdapterPosition returns none null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        val rows = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        // Rows run by revenue, highest first: Dairy ₹500, Corner 100+50 = ₹150, New Shop with no
        // orders ₹0.
        assertEquals(listOf("Dairy", "Corner", "New Shop"), rows.map { it.text(R.id.tvAdminShopName) })
        assertEquals(listOf("₹500", "₹150", "₹0"), rows.map { it.text(R.id.tvAdminShopRevenue) })
        assertEquals(listOf("1 orders", "2 orders", "0 orders"), rows.map { it.text(R.id.tvAdminShopOrders) })
        // Corner has two orders and one was moved to COMPLETED, so 1 of 2 gives 50%.
        assertEquals("50% fulfilled", rows[1].text(R.id.tvAdminShopCompletion))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvAdminShopsEmpty).visibility)

        val terms = a.findViewById<LinearLayout>(R.id.llSearchTerms)
        val shown = (0 until terms.childCount).map { terms.getChildAt(it) }
        // Terms are shown capitalised and ordered by count, highest first.
        assertEquals(listOf("Bread", "Milk", "Rice"), shown.map { it.text(R.id.tvSearchTerm) })
        assertEquals(listOf("3", "2", "1"), shown.map { it.text(R.id.tvSearchCount) })
    }

    @Test
    fun nonAdminAndSignedOutAreTurnedAway() {
        val signedOut = Robolectric.buildActivity(AdminDashboardActivity::class.java).setup().get()
        // With no user the activity finishes during setup, without waiting for any read.
        assertTrue(signedOut.isFinishing)
        signIn("shop1")
        val owner = Robolectric.buildActivity(AdminDashboardActivity::class.java).setup().get()
        idle()
        assertTrue(owner.isFinishing)
        // The non-admin is refused before the layout is set, so no dashboard view exists.
        assertNull(owner.findViewById(R.id.tvAdminTotalShops))
    }
}

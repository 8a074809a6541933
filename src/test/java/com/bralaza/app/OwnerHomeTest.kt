/*
 * Checks the shop owner's home screen, the sales dashboard and the weekly stock reminder worker
 * under Robolectric, against the data TestSupport writes. The home tests seed a shop, its requests
 * and its notifications, build the screen, and then write more data to see the screen follow it.
 * They also check that building the home, and not the app's start, enqueues the weekly unique
 * work. The dashboard test seeds completed requests spread over several days, so each time chip
 * yields different totals. The reminder test runs the worker directly against a stored last-visit
 * time.
 */
package com.bralaza.app

import android.app.NotificationManager
import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.bralaza.app.TestSupport.text
import com.bralaza.app.TestSupport.workerParameters
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The owner's home hub, the sales dashboard and the weekly stock reminder. */
@RunWith(RobolectricTestRunner::class)
class OwnerHomeTest {

    /**
     * Milliseconds in one day.
     */
    private val day = 24 * 60 * 60 * 1000L

    /**
     * Only the shared test state is reset; each test signs in on its own where needed.
     */
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Builds one request as a raw map for requests_by_owner, turning each item pair into a name
     * and qty map. total defaults to 0.0, so only requests meant to count as revenue set it.
     */
    private fun request(status: String, at: Long, total: Double = 0.0, vararg items: Pair<String, Int>) = mapOf(
        "status" to status, "customerUid" to "c1", "timestamp" to at, "total" to total,
        "items" to items.map { (name, qty) -> mapOf("productName" to name, "qty" to qty) })

    @Test
    fun homeShowsTheShopLiveAndSnacksOnANewRequest() {
        TestSupport.signIn("own1")
        val now = System.currentTimeMillis()
        // The shop starts closed, so the status label shows the closed text.
        TestSupport.write("shops/own1", mapOf("name" to "Asha Stores", "isOpen" to false))
        // One pending request and one completed today worth 120 give pending 1, active 0, done
        // today 1, orders today 2 and revenue ₹120.
        TestSupport.write("requests_by_owner/own1", mapOf(
            "r1" to request("PENDING", now),
            "r2" to request("COMPLETED", now, 120.0)))
        // One unread and one read notification give a badge of 1.
        TestSupport.write("notifications/own1", mapOf("n1" to mapOf("read" to false), "n2" to mapOf("read" to true)))
        val app = RuntimeEnvironment.getApplication() as BralaZaApp
        val work = WorkManager.getInstance(app)
        // Counts the weekly unique work that is enqueued, running or blocked, and ignores finished
        // runs.
        fun weekly() = work.getWorkInfosForUniqueWork("weekly_reconciliation").get().filter { !it.state.isFinished }
        // The app's start alone, as on a customer's phone, leaves out the stock reminder; the owner home schedules it.
        work.cancelAllWork().result.get() // what earlier tests' screens scheduled
        app.onCreate()
        assertTrue(weekly().isEmpty())
        val home = Robolectric.buildActivity(ShopOwnerHomeActivity::class.java).setup().get()
        TestSupport.idle()
        assertEquals(1, weekly().size)

        assertEquals("Asha Stores", home.text(R.id.tvShopName))
        assertEquals(home.getString(R.string.owner_closed), home.text(R.id.tvOwnerStatusLabel))
        assertEquals(listOf("1", "0", "1", "2", "₹120"), listOf(R.id.tvStatPending, R.id.tvStatActive,
            R.id.tvStatDoneToday, R.id.tvTodayOrders, R.id.tvTodayRevenue).map { home.text(it) })
        assertEquals("1", home.text(R.id.tvNotifBadge))
        // Opening the home stores a visit time under lastShopOwnerHomeVisit, the same key the
        // weekly reminder test sets.
        assertTrue(home.getSharedPreferences("BralaZaPrefs", Context.MODE_PRIVATE).getLong("lastShopOwnerHomeVisit", 0L) > 0L)
        // No products yet: the first-product nudge; a low stock then shows the low-stock card.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cardFirstProductNudge).visibility)
        // A product with a qty of 2 ends the no-products state and counts as low stock.
        TestSupport.write("shops/own1/products/p1", mapOf("qty" to 2, "unit" to "pcs"))
        assertEquals(View.GONE, home.findViewById<View>(R.id.cardFirstProductNudge).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cardLowStockAlert).visibility)

        // The requests already there raised no snackbar; a new one does, and it opens the requests.
        assertNull(home.findViewById(com.google.android.material.R.id.snackbar_action))
        TestSupport.write("requests_by_owner/own1/r3", request("PENDING", now))
        // The pending count rises from 1 to 2 while the screen is open.
        assertEquals("2", home.text(R.id.tvStatPending))
        home.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(ShopOwnerRequestsActivity::class.java.name, TestSupport.startedFrom(home))
    }

    @Test
    fun homeButtonsOpenTheirScreensAndSignOutReturnsToAuth() {
        TestSupport.signIn("own1")
        val home = Robolectric.buildActivity(ShopOwnerHomeActivity::class.java).setup().get()
        // Each entry pairs a button or card with the screen its click must start; startedFrom is
        // checked after every click, before the next one.
        mapOf(
            R.id.btnViewProducts to ProductListActivity::class.java,
            R.id.btnAddProduct to AddProductActivity::class.java,
            R.id.btnVoiceAddBulk to BulkVoiceAddActivity::class.java,
            R.id.cardMyRequests to ShopOwnerRequestsActivity::class.java,
            R.id.cardHomeDashboardSummary to ShopOwnerDashboardActivity::class.java,
            R.id.btnMessages to ChatListActivity::class.java,
            R.id.btnNotifications to NotificationsActivity::class.java,
            R.id.btnAddStaff to StaffQrActivity::class.java,
            R.id.btnEditShop to EditShopActivity::class.java,
            R.id.btnProfile to ProfileActivity::class.java,
            R.id.btnAbout to AboutActivity::class.java,
            R.id.btnSettings to SettingsActivity::class.java,
            R.id.btnLowStockGo to ProductListActivity::class.java,
            R.id.btnFirstProductNudge to AddProductActivity::class.java,
        ).forEach { (id, screen) ->
            home.findViewById<View>(id).performClick()
            assertEquals(screen.name, TestSupport.startedFrom(home))
        }
        // For this owner the admin panel button stays hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.btnAdminPanel).visibility)

        // Back once only hints; twice leaves.
        home.onBackPressedDispatcher.onBackPressed()
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)

        // Signing out asks for confirmation; after the positive button and an idle there is no
        // Firebase user, and AuthActivity has been started.
        home.findViewById<View>(R.id.tvLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(AuthActivity::class.java.name, TestSupport.startedFrom(home))

        // Signed in as this uid, the home shows the admin panel button, and the button opens the
        // admin dashboard.
        TestSupport.signIn("ADMIN_UID_PLACEHOLDER_1")
        val adminHome = Robolectric.buildActivity(ShopOwnerHomeActivity::class.java).setup().get()
        adminHome.findViewById<View>(R.id.btnAdminPanel).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertEquals(AdminDashboardActivity::class.java.name, TestSupport.startedFrom(adminHome))
    }

    @Test
    fun dashboardChipsChangeTheTotalsAndManageOpensTheSheet() {
        TestSupport.signIn("own1")
        val now = System.currentTimeMillis()
        // a and b are dated today, c three days ago and d thirty days ago; b is READY FOR PICKUP
        // and is the only one carrying an orderId.
        TestSupport.write("requests_by_owner/own1", mapOf(
            "a" to request("COMPLETED", now, 100.0, "Rice" to 2),
            "b" to request("READY FOR PICKUP", now + 1, 10.0, "Rice" to 1) + ("orderId" to "b"),
            "c" to request("COMPLETED", now - 3 * day, 60.0, "Dal" to 1),
            "d" to request("COMPLETED", now - 30 * day, 40.0, "Dal" to 4)))
        val dash = Robolectric.buildActivity(ShopOwnerDashboardActivity::class.java).setup().get()
        TestSupport.idle()
        fun totals() = listOf(R.id.tvTotalOrders, R.id.tvTotalItemsSold, R.id.tvTodayRevenue, R.id.tvTopProductName)
            .map { dash.text(it) }

        // Today has 2 orders, a and b, but the items and revenue come only from the completed a: 2
        // items and ₹100.
        assertEquals(listOf("2", "2", "₹100.00", "Rice"), totals())
        dash.findViewById<View>(R.id.chipWeek).performClick()
        // Week adds c: 3 orders, 2 + 1 = 3 items and 100 + 60 = ₹160, with Rice still on top.
        assertEquals(listOf("3", "3", "₹160.00", "Rice"), totals())
        dash.findViewById<View>(R.id.chipAll).performClick()
        // All adds d: 4 orders, 2 + 1 + 4 = 7 items and ₹200, and Dal now leads with 5 units
        // against Rice's 2.
        assertEquals(listOf("4", "7", "₹200.00", "Dal"), totals())

        val list = dash.findViewById<RecyclerView>(R.id.rvOrders)
        // The list is measured and laid out by hand, 1080 px wide with unbounded height, so its
        // rows exist as children before the first one is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.getChildAt(0).findViewById<View>(R.id.btnManage).performClick()
        TestSupport.idle()
        // The manage button opens the action sheet as a fragment tagged RequestActionSheet.
        val sheet = dash.supportFragmentManager.findFragmentByTag("RequestActionSheet") as RequestActionBottomSheet
        // Completing from the dashboard counts the completion once.
        sheet.requireView().findViewById<View>(R.id.btnCompleteAction).performClick()
        TestSupport.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // After the confirm the completed counter reads 1, not 2.
        assertEquals(1L, TestSupport.read("analytics/own1/counters/completed"))

        dash.findViewById<View>(R.id.btnBackDashboard).performClick()
        assertTrue(dash.isFinishing)
    }

    @Test
    fun weeklyReminderPostsOnlyWhenTheHomeWasNotOpenedForADay() {
        val app = RuntimeEnvironment.getApplication()
        // The prefs are opened under the worker's own name, so the last-visit time lands where the
        // worker reads it.
        val prefs = app.getSharedPreferences(WeeklyReconciliationWorker.PREFS_NAME, Context.MODE_PRIVATE)
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        // Runs the worker on the test thread with default parameters; runBlocking waits for doWork
        // to return.
        fun runWorker(): ListenableWorker.Result {
            return runBlocking { WeeklyReconciliationWorker(app, workerParameters()).doWork() }
        }
        // Clears notifications left by earlier tests, so the counts start at zero.
        manager.cancelAll()

        // A visit one hour ago is within a day, so the run succeeds without posting anything.
        prefs.edit().putLong("lastShopOwnerHomeVisit", System.currentTimeMillis() - 60 * 60 * 1000L).commit()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, notifications.allNotifications.size)

        // A visit two days ago is more than a day old, so exactly one reminder is posted, and its
        // tap opens the product list.
        prefs.edit().putLong("lastShopOwnerHomeVisit", System.currentTimeMillis() - 2 * day).commit()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(ProductListActivity::class.java.name,
            shadowOf(notifications.allNotifications[0].contentIntent).savedIntent.component?.className)
    }
}

/*
 * Robolectric tests cover the customer home screen, the notifications inbox and the wishlist, for
 * a customer c1 that setUp fills with data. setUp stores two notifications, one read and one
 * unread, and two orders, one pending and one completed. Each test builds its activity with setup
 * and calls idle so store listeners deliver before the asserts on badges, chips, rows and launched
 * intents. Launches are read from the shadow's started-activity queue or through
 * TestSupport.startedFrom. Posted system notifications are read through the NotificationManager
 * shadow. Some tests write data after a screen opens to check that it updates live.
 */
package com.bralaza.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.bralaza.app.TestSupport.idle
import com.bralaza.app.TestSupport.read
import com.bralaza.app.TestSupport.rows
import com.bralaza.app.TestSupport.startedFrom
import com.bralaza.app.TestSupport.text
import com.bralaza.app.TestSupport.texts
import com.bralaza.app.TestSupport.write
import com.google.firebase.auth.FirebaseAuth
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

/** Issue 5: the customer home, the notifications inbox and the wishlist. */
@RunWith(RobolectricTestRunner::class)
class CustomerHomeTest {

    /**
     * A getter, so each use reads the current test's application rather than one cached earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Reset comes first, so the sign-in and the writes below are the state each test starts
        // from.
        TestSupport.reset()
        TestSupport.signIn("c1")
        // n1 is read and n2 is not, which is why the notification badge later shows "1".
        write("notifications/c1", mapOf(
            "n1" to notif("n1", "Accepted", "o1", 1_000L, read = true),
            "n2" to notif("n2", "Ready", "o2", 2_000L, read = false)))
        // One PENDING order and one COMPLETED order. The order badge shows "1" and My Shops holds
        // one chip, for Beta (s2).
        write("requests_by_customer/c1", mapOf(
            "o1" to mapOf("orderId" to "o1", "status" to "PENDING", "shopOwnerUid" to "s1", "shopName" to "Alpha", "timestamp" to 1_000L),
            "o2" to mapOf("orderId" to "o2", "status" to "COMPLETED", "shopOwnerUid" to "s2", "shopName" to "Beta", "timestamp" to 2_000L)))
    }

    /**
     * Builds the map shape a stored notification has. The message is always the title followed by
     * " message".
     */
    private fun notif(id: String, title: String, orderId: String, time: Long, read: Boolean) =
        mapOf("notifId" to id, "title" to title, "message" to "$title message", "orderId" to orderId,
            "timestamp" to time, "read" to read)

    private fun home() = Robolectric.buildActivity(CustomerHomeActivity::class.java).setup().get().also { idle() }

    @Test
    fun homeShowsTheBadgesAndMyShops() {
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tvNotifBadge).visibility)
        // Only n2 is unread, so the badge shows "1".
        assertEquals("1", home.text(R.id.tvNotifBadge))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tvOrderBadge).visibility)
        assertEquals("1", home.text(R.id.tvOrderBadge))

        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.myShopsSection).visibility)
        val chips = home.findViewById<ViewGroup>(R.id.myShopsContainer)
        // Only Beta, the shop of the COMPLETED order, becomes a chip.
        assertEquals(1, chips.childCount)
        assertEquals("Beta", chips.getChildAt(0).text(R.id.tvRecentShopName))
        chips.getChildAt(0).performClick()
        val shop = shadowOf(home).nextStartedActivity
        assertEquals(ShopProductsActivity::class.java.name, shop.component?.className)
        // The shop screen receives the owner uid under the SHOP_OWNER_UID extra.
        assertEquals("s2", shop.getStringExtra("SHOP_OWNER_UID"))
    }

    @Test
    fun eachButtonOpensItsScreen() {
        val home = home()
        // Pairs each clickable view id with the activity it should launch. A LinkedHashMap keeps
        // this order, so a failure points at the first wrong button.
        mapOf(
            R.id.searchContainer to CustomerSearchActivity::class.java,
            R.id.cardBrowseShops to BrowseShopsActivity::class.java,
            R.id.cardMyRequests to CustomerRequestsActivity::class.java,
            R.id.cardMapView to MapActivity::class.java,
            R.id.cardMessages to ChatListActivity::class.java,
            R.id.cardSavedShops to WishlistActivity::class.java,
            R.id.btnNotifications to NotificationsActivity::class.java,
            R.id.btnViewCart to CartActivity::class.java,
            R.id.btnProfile to ProfileActivity::class.java,
            R.id.btnAbout to AboutActivity::class.java,
            R.id.btnSettings to SettingsActivity::class.java,
        ).forEach { (button, screen) ->
            home.findViewById<View>(button).performClick()
            // Each launch is read before the next click, so every button is checked against its
            // own intent.
            assertEquals(screen.name, startedFrom(home))
        }
    }

    @Test
    fun recentlyViewedShopsShowNewestFirstAndOpenTheShop() {
        RecentlyViewedManager.add(app, "s1", "Alpha", "Main Bazaar")
        // The expected chips show each '|' and ',' as a space. "Old, Market" becomes "Old
        // Market", with two spaces.
        RecentlyViewedManager.add(app, "s3", "Gamma|Sons", "Old, Market")
        val home = home()
        val chips = home.findViewById<ViewGroup>(R.id.recentShopsContainer)
        assertEquals(2, chips.childCount)
        // s3 was added last and appears first, which is the newest-first order.
        assertEquals("Gamma Sons", chips.getChildAt(0).text(R.id.tvRecentShopName))
        assertEquals("Old  Market", chips.getChildAt(0).text(R.id.tvRecentShopMarket))
        assertEquals("Alpha", chips.getChildAt(1).text(R.id.tvRecentShopName))
        chips.getChildAt(0).performClick()
        assertEquals("s3", shadowOf(home).nextStartedActivity.getStringExtra("SHOP_OWNER_UID"))
    }

    @Test
    fun aNotificationArrivingWhileHomeIsOpenIsShownOnce() {
        // The controller is kept so the test can drive the activity through a full
        // pause-and-resume cycle later.
        val controller = Robolectric.buildActivity(CustomerHomeActivity::class.java).setup().also { idle() }
        val home = controller.get()
        val manager = shadowOf(home.getSystemService(NotificationManager::class.java))
        // n1 and n2 existed before the screen opened and must not be posted as system
        // notifications.
        assertTrue("stored notifications are not shown again", manager.allNotifications.isEmpty())

        // This timestamp is larger than any stored one, so n3 is the newest notification.
        write("notifications/c1/n3", notif("n3", "Shop replied", "o1", 4_102_444_800_000L, read = false))
        // single fails if nothing was posted or if n3 was posted twice.
        val shown = manager.allNotifications.single()
        assertEquals("Shop replied", shown.extras.getString(Notification.EXTRA_TITLE))
        // The badge counts the unread n2 and n3.
        assertEquals("2", home.text(R.id.tvNotifBadge))

        // dismissed, then the user leaves home and comes back: it is not shown again
        home.getSystemService(NotificationManager::class.java).cancelAll()
        // Drives the activity through pause, stop, restart, start and resume. Listeners run again
        // on return, and n3 still must not be posted a second time.
        controller.pause().stop().restart().start().resume()
        idle()
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun signOutThroughTheDialogReturnsToSignIn() {
        val home = home()
        // Logout first shows an AlertDialog; sign-out only happens once its positive button is
        // pressed.
        home.findViewById<View>(R.id.tvLogout).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        val auth = shadowOf(home).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, auth.component?.className)
        // Tests the CLEAR_TASK bit in the flags mask, so the previous screens are not left behind
        // sign-in.
        assertTrue(auth.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(home.isFinishing)
    }

    @Test
    fun backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() {
        val home = home()
        // The first press only shows the press_back_again message, found among the decor view's
        // texts.
        home.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(home.isFinishing)
        assertTrue(texts(home.window.decorView).contains(home.getString(R.string.press_back_again)))
        // Waits out the two-second window, so the next press counts as a first press again.
        TestSupport.idleFor(3)
        home.onBackPressedDispatcher.onBackPressed()
        assertFalse(home.isFinishing)
        // Pressed again within the window, so the activity finishes.
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun inboxListsNewestFirstMarksThemReadAndOpensTheOrder() {
        // idle is called separately so that the listener delivers before the rows are read.
        val inbox = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        idle()
        val rows = rows(inbox.findViewById(R.id.recyclerNotifications))
        // The rows are sorted by timestamp, newest first: n2 (2000) comes before n1 (1000).
        assertEquals(listOf("Ready", "Accepted"), rows.map { it.text(R.id.tvNotifTitle) })
        // Opening the inbox also writes read = true for the unread n2.
        assertEquals(true, read("notifications/c1/n2/read"))

        // rows[1] is "Accepted", the notification with orderId o1.
        rows[1].performClick()
        val order = shadowOf(inbox).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, order.component?.className)
        assertEquals("o1", order.getStringExtra("orderId"))
    }

    @Test
    fun wishlistListsTheSavedShopsAndOpensOne() {
        write("shops/s1", mapOf("name" to "Alpha", "market" to "Main Bazaar"))
        write("shops/s2", mapOf("name" to "Beta", "market" to "Old Market"))
        // closed-for-good has no shops record. It yields no row, so only two shops are expected.
        listOf("s1", "s2", "closed-for-good").forEach { WishlistManager.add(app, it) }
        val wishlist = Robolectric.buildActivity(WishlistActivity::class.java).setup().get()
        idle()
        val rows = rows(wishlist.findViewById(R.id.recyclerWishlist))
        // Compared as a set, because the order of the rows is not asserted.
        assertEquals(setOf("Alpha", "Beta"), rows.map { it.text(R.id.tvShopName) }.toSet())

        rows.first { it.text(R.id.tvShopName) == "Beta" }.performClick()
        val shop = shadowOf(wishlist).nextStartedActivity
        assertEquals(ShopProductsActivity::class.java.name, shop.component?.className)
        assertEquals("s2", shop.getStringExtra("SHOP_OWNER_UID"))
    }

    @Test
    fun anEmptyWishlistShowsItsEmptyState() {
        val wishlist = Robolectric.buildActivity(WishlistActivity::class.java).setup().get()
        idle()
        // With nothing saved, the empty state is visible and the list is hidden.
        assertEquals(View.VISIBLE, wishlist.findViewById<View>(R.id.emptyState).visibility)
        assertEquals(View.GONE, wishlist.findViewById<View>(R.id.recyclerWishlist).visibility)
    }
}

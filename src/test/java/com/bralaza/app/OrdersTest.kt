/*
 * Drives the customer's order screens, the order detail screen and the order workers under
 * Robolectric, against the test data that TestSupport writes and reads. Each order is seeded
 * twice, under the owner's path and the customer's path, and both() asserts that the two copies
 * still agree after every action. Screens are built through Robolectric and then idle() is called,
 * so queued main-looper work such as data callbacks runs before any assertion. Dialogs are driven
 * through alert(), press and pick. setUp clears the cart, the sent pushes and all scheduled work
 * before signing in as c1, so each test starts from the same empty state.
 */
package com.bralaza.app

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bralaza.app.TestSupport.alert
import com.bralaza.app.TestSupport.idle
import com.bralaza.app.TestSupport.read
import com.bralaza.app.TestSupport.rows
import com.bralaza.app.TestSupport.text
import com.bralaza.app.TestSupport.texts
import com.bralaza.app.TestSupport.workerParameters
import com.bralaza.app.TestSupport.write
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import fcm.FcmServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/** The customer's orders: list, cancel, reorder, more time, detail, rating, expiry and pushes. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {

    /**
     * A getter, so it resolves the application of the current Robolectric run each time it is
     * read.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the clock again; values built from it within one test can differ
     * by a few milliseconds.
     */
    private val now get() = System.currentTimeMillis()
    /**
     * The one order line every seeded order carries: 2 units at 30.0 gives the 60.0 total that put
     * writes, and the cancel and expiry tests expect this qty of 2 to be added back to p1's stock.
     */
    private val milk = CartItem(productId = "p1", productName = "Milk", price = 30.0, qty = 2, unit = "L",
        shopOwnerUid = "s1", shopName = "Alpha", availableStock = 10)

    @Before
    fun setUp() {
        TestSupport.reset()
        CartManager.clearCart()
        FcmServer.clearSentMessages()
        // result.get() blocks until the cancel has been applied, so the test does not start while
        // that work is still queued.
        WorkManager.getInstance(app).cancelAllWork().result.get() // the expiry run the app schedules at start
        // Sign-in comes last, after all state is cleared, so screens built later read the c1
        // customer paths.
        TestSupport.signIn("c1")
    }

    /**
     * Writes the same ShopRequest to both index paths, so the two copies start identical. edit can
     * change fields such as acceptedAt or validUntil through copy before the write. time becomes
     * the timestamp, and the list tests expect larger values to be shown first.
     */
    private fun put(id: String, status: String, time: Long, edit: (ShopRequest) -> ShopRequest = { it }) {
        val r = edit(ShopRequest(orderId = id, shopOwnerUid = "s1", customerUid = "c1", shopName = "Alpha",
            customerName = "Asha", status = status, total = 60.0, timestamp = time, items = listOf(milk)))
        write("requests_by_owner/s1/$id", r)
        write("requests_by_customer/c1/$id", r)
    }

    /**
     * Returns one field from the owner copy after asserting that the customer copy holds the same
     * value, so every check made through both also proves the two writes stayed in step.
     */
    private fun both(id: String, key: String): Any? =
        read("requests_by_owner/s1/$id/$key").also { assertEquals(it, read("requests_by_customer/c1/$id/$key")) }

    /**
     * Creates, starts and resumes the orders screen, then idles so its first load has landed
     * before the caller inspects the list.
     */
    private fun orders() = Robolectric.buildActivity(CustomerRequestsActivity::class.java).setup().get().also { idle() }
    private fun list(a: CustomerRequestsActivity) = rows(a.findViewById<RecyclerView>(R.id.recyclerViewCustomerRequests))
    /**
     * Retargets the given intent at OrderDetailActivity, so an intent captured from another screen
     * keeps its extras but always opens the detail screen.
     */
    private fun detail(i: Intent) = Robolectric.buildActivity(OrderDetailActivity::class.java,
        i.setClass(app, OrderDetailActivity::class.java)).setup().get().also { idle() }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private fun shown(a: android.app.Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Clicks a button of the newest alert dialog, then idles so the writes and dialogs that follow
     * can settle.
     */
    private fun press(which: Int) { alert().getButton(which).performClick(); idle() }
    /**
     * Taps an entry of the newest alert's list by position; the position is also passed as the
     * item id.
     */
    private fun pick(item: Int) { alert().listView.performItemClick(null, item, item.toLong()); idle() }

    /** Picks reason [reason] in the open cancel sheet and confirms. */
    private fun cancelWith(reason: Int) {
        // The cancel sheet must be the most recent dialog; the cast fails the test if any other
        // dialog opened last.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // reason is a child index in the reason chip group, so 0 is the first reason the sheet
        // lays out.
        sheet.findViewById<ChipGroup>(R.id.reasonContainer)!!.getChildAt(reason).performClick()
        sheet.findViewById<View>(R.id.btnConfirmCancel)!!.performClick()
        idle()
    }

    /**
     * Collects this view and every descendant of the given type, depth first with each parent
     * before its children. The rating test uses it to find the dialog's RatingBar and EditText
     * without knowing their ids.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /** Runs the worker off the main thread, as WorkManager does, while the main looper delivers. */
    private fun work(input: Data, make: (WorkerParameters) -> CoroutineWorker): ListenableWorker.Result {
        val params = workerParameters(input)
        var result: ListenableWorker.Result? = null
        // The worker runs on its own thread while this thread keeps draining the main looper,
        // which the worker's callbacks need in order to be delivered.
        val t = thread { result = runBlocking { make(params).doWork() } }
        // Polls every 5 ms and idles on each pass until the worker thread ends; the final idle
        // runs anything the worker posted just before it finished.
        while (t.isAlive) { idle(); Thread.sleep(5) }
        idle()
        // result is only set inside the thread, so if doWork threw, it stays null and the !! fails
        // the test.
        return result!!
    }

    /**
     * Every notification that the shadow NotificationManager holds, read again on each access.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Notifications without an EXTRA_TITLE appear here as null.
     */
    private fun titles() = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun myOrdersListLiveFilterByChipAndSnackOnAStatusChange() {
        // Timestamps 3, 2 and 1 make the expected order o1, o2, o3, newest first.
        put("o1", "PENDING", 3); put("o2", "ACCEPTED", 2); put("o3", "COMPLETED", 1)
        val screen = Robolectric.buildActivity(CustomerRequestsActivity::class.java).setup().also { idle() }
        val a = screen.get()
        assertEquals(listOf("PENDING", "ACCEPTED", "COMPLETED"), list(a).map { it.text(R.id.tvStatus) })
        // The pending chip keeps both PENDING and ACCEPTED orders, while the done chip keeps only
        // COMPLETED.
        a.findViewById<View>(R.id.chipPending).performClick()
        assertEquals(listOf("PENDING", "ACCEPTED"), list(a).map { it.text(R.id.tvStatus) })
        a.findViewById<View>(R.id.chipDone).performClick()
        assertEquals(listOf("COMPLETED"), list(a).map { it.text(R.id.tvStatus) })
        a.findViewById<View>(R.id.chipAll).performClick()
        assertEquals(3, list(a).size)

        // the owner accepts o1
        write("requests_by_owner/s1/o1/status", "ACCEPTED")
        write("requests_by_customer/c1/o1/status", "ACCEPTED")
        // The row changes without the screen being reopened, so the screen follows the data live.
        assertEquals("ACCEPTED", list(a)[0].text(R.id.tvStatus))
        // texts gathers every text in the window, which is where the status message built from the
        // emoji, shop name and new status appears.
        assertTrue(texts(a.window.decorView).contains(a.getString(R.string.orders_status_single, "✅", "Alpha", "ACCEPTED")))

        // a closed screen stops following the list
        screen.pause().stop().destroy()
        // This write reaches only the customer copy.
        write("requests_by_customer/c1/o1/status", "COMPLETED")
        assertEquals("ACCEPTED", list(a)[0].text(R.id.tvStatus))
    }

    @Test
    fun cancelWritesBothCopiesAcceptedReturnsStockAndTheFifthNoShowRestricts() {
        // Stock 5 and a no-show count of 4 set up the two checks: returning this order's 2 units
        // gives 7, and one more no-show makes 5, the count that brings the restriction.
        write("shops/s1/products/p1/qty", 5)
        write("users/c1/noShowCount", 4)
        put("o1", "PENDING", 2)
        // validUntil is still an hour ahead, so o2 is cancelled while held and is not an expiry.
        put("o2", "ACCEPTED", 1) { it.copy(acceptedAt = now - 3_600_000L, validUntil = now + 3_600_000L) }
        val a = orders()

        // A pending order's row has its own cancel button, which opens the reason sheet directly.
        list(a)[0].findViewById<View>(R.id.btnCancel).performClick()
        idle()
        // Reason index 1 is stored on both copies as the localised changed-my-mind string.
        cancelWith(1)
        assertEquals("CANCELLED", both("o1", "status"))
        assertEquals(a.getString(R.string.cancel_reason_changed_mind), both("o1", "cancellationReason"))
        // Cancelling a pending order changes neither the stock nor the no-show count.
        assertEquals(5L, read("shops/s1/products/p1/qty"))
        assertEquals(4L, read("users/c1/noShowCount"))

        // accepted an hour ago: past the free window, so it counts as a no-show
        list(a)[1].performClick()
        idle()
        pick(2)
        press(DialogInterface.BUTTON_POSITIVE)
        cancelWith(0)
        assertEquals("CANCELLED", both("o2", "status"))
        assertEquals(a.getString(R.string.cancel_reason_wrong_item), both("o2", "cancellationReason"))
        assertEquals(false, both("o2", "cancelledWithinWindow"))
        // Stock goes from 5 to 7 with the order's 2 units, and the no-show count goes from 4 to 5.
        assertEquals(7L, read("shops/s1/products/p1/qty"))
        assertEquals(5L, read("users/c1/noShowCount"))
        // Five no-shows set a restriction that ends more than 47 hours from now; the margin allows
        // for now being read again after the write.
        assertTrue((read("users/c1/noShowRestrictedUntil") as Long) > now + 47 * 3_600_000L)
        // The blocked notice is the newest alert, shown right after the cancel.
        assertTrue(texts(alert().window!!.decorView).contains(a.getString(R.string.noshow_blocked_title)))
    }

    @Test
    fun reorderReplacesAnotherShopsCartAndMoreTimeWritesBothCopiesAndPushesTheOwner() {
        // The owner's token lets the more-time request produce a push addressed to tok-s1.
        write("users/s1/fcmToken", "tok-s1")
        put("o2", "ACCEPTED", 2) { it.copy(acceptedAt = now, validUntil = now + 3_600_000L) }
        put("o3", "COMPLETED", 1)
        // A line from another shop, s9, is already in the cart, which forces the replace-cart
        // prompt on reorder.
        CartManager.addItem(CartItem(productId = "x", productName = "Soap", qty = 1, shopOwnerUid = "s9", shopName = "Other"))
        val a = orders()

        // Row 1 is o3, the completed order, because o2 with timestamp 2 sorts first.
        list(a)[1].findViewById<View>(R.id.btnReorder).performClick()
        idle()
        press(DialogInterface.BUTTON_POSITIVE) // replace the other shop's cart
        // After the replace, the cart holds only the reordered line, with its product, shop, unit
        // and qty of 2 copied from the order.
        val line = CartManager.getItems().single()
        assertEquals(listOf("p1", "s1", "L"), listOf(line.productId, line.shopOwnerUid, line.unit))
        assertEquals(2, line.qty)

        list(a)[0].performClick()
        idle()
        pick(1) // request more time
        pick(0) // 30 minutes
        // The request is written to both copies as PENDING with the flag set, and the 30 minutes
        // reads back as a Long.
        assertEquals("PENDING", both("o2", "extensionStatus"))
        assertEquals(true, both("o2", "extensionRequested"))
        assertEquals(30L, both("o2", "extensionMinutesRequested"))
        // single() also proves that exactly one push went out, and it went to the owner.
        val push = FcmServer.sentMessages().single()
        assertEquals("tok-s1", push.token)
        assertEquals(mapOf("orderId" to "o2", "type" to "extension_request"), push.data)
    }

    @Test
    fun detailShowsEachStateFromEitherScreenAndNotFound() {
        // One order per state, with timestamps 5 down to 1, so o1 is the first row.
        put("o1", "PENDING", 5)
        // validUntil is 90 minutes and 30 seconds ahead, so the timer reads 1h 30m; the extra 30 s
        // keeps the time spent during the test from dropping it to 1h 29m.
        put("o2", "ACCEPTED", 4) { it.copy(reservationCode = "4821", acceptedAt = now, validUntil = now + 90 * 60_000L + 30_000L) }
        put("o3", "READY FOR PICKUP", 3)
        put("o4", "CANCELLED", 2)
        // The reason is written only to the customer copy, yet the detail screen for o4 shows it,
        // so that screen reads the customer's copy.
        write("requests_by_customer/c1/o4/cancellationReason", "Changed my mind")
        put("o5", "REJECTED", 1) { it.copy(rejectionReason = "Out of stock") }
        // An inbox entry pointing at o5 lets the test also open the detail screen from the
        // notifications screen.
        write("notifications/c1/n1", mapOf("notifId" to "n1", "title" to "Rejected", "orderId" to "o5", "timestamp" to 1L, "read" to true))

        val a = orders()
        list(a)[0].performClick()
        // The row's tap starts the detail screen with a shopOwnerUid extra; the captured intent is
        // then launched through detail.
        val open = shadowOf(a).nextStartedActivity
        assertEquals("s1", open.getStringExtra("shopOwnerUid"))
        val placed = detail(open)
        assertEquals("PENDING", placed.text(R.id.tvStatusBadge))
        // A pending order shows neither the sub-detail line nor the expiry card.
        assertEquals(false, shown(placed, R.id.tvSubDetail) || shown(placed, R.id.cardExpiry))
        // The timeline entry at index 2 is the Accepted step, still marked open with ○.
        assertTrue(texts(placed.findViewById(R.id.timelineContainer))[2].startsWith("○ Accepted"))

        // Opened with only orderId and no shopOwnerUid.
        val held = detail(Intent().putExtra("orderId", "o2"))
        assertEquals("Show this code at the shop: 4821", held.text(R.id.tvExpiryInfo))
        assertEquals("Pick up within 1h 30m", held.text(R.id.tvExpiryTimer))

        val ready = texts(detail(Intent().putExtra("orderId", "o3")).findViewById(R.id.timelineContainer))
        // For READY FOR PICKUP the Ready step is ticked and the Completed step is still open.
        assertTrue(ready[4].startsWith("✓ Ready") && ready[6].startsWith("○ Completed"))
        assertEquals("This order was cancelled: Changed my mind", detail(Intent().putExtra("orderId", "o4")).text(R.id.tvSubDetail))

        val inbox = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get().also { idle() }
        rows(inbox.findViewById(R.id.recyclerNotifications))[0].performClick()
        val rejected = detail(shadowOf(inbox).nextStartedActivity)
        assertEquals("The shop rejected this order: Out of stock", rejected.text(R.id.tvSubDetail))

        // An unknown id shows the empty state and hides the scroll content.
        val missing = detail(Intent().putExtra("orderId", "gone"))
        assertTrue(shown(missing, R.id.tvEmptyState) && !shown(missing, R.id.mainScrollView))

        // the owner's inbox opens the shop's copy of a new order, without chat
        TestSupport.signIn("s1")
        val owner = detail(Intent().putExtra("orderId", "o1"))
        assertEquals("PENDING", owner.text(R.id.tvStatusBadge))
        assertTrue(!shown(owner, R.id.btnChatShop))
    }

    @Test
    fun ratingACompletedOrderAddsTheReviewAndUpdatesTheShopOnce() {
        // An average of 4.0 from one review: a new rating of 5 gives (4.0 × 1 + 5) / 2 = 4.5 and a
        // count of 2.
        write("shops/s1", mapOf("avgRating" to 4.0, "reviewCount" to 1))
        put("o3", "COMPLETED", 1)
        val d = detail(Intent().putExtra("orderId", "o3").putExtra("shopOwnerUid", "s1"))
        d.findViewById<View>(R.id.btnRateOrder).performClick()
        idle()
        val content = alert().window!!.decorView
        // single() fails if the dialog holds more than one RatingBar or EditText.
        content.all(RatingBar::class.java).single().rating = 5f
        content.all(EditText::class.java).single().setText("Fresh")
        press(DialogInterface.BUTTON_POSITIVE)

        // The review is stored under a generated key in reviews/s1, so the test takes the one
        // value instead of reading a known path.
        val review = (read("reviews/s1") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(listOf("c1", 5.0, "Fresh", "o3"), listOf(review["customerUid"], review["rating"], review["comment"], review["orderId"]))
        assertEquals(4.5, read("shops/s1/avgRating"))
        assertEquals(2L, read("shops/s1/reviewCount"))
        // A freshly opened detail screen for o3 also hides the button, so the hidden state comes
        // from stored data and not only from the open screen.
        assertTrue(!shown(d, R.id.btnRateOrder))
        assertTrue(!shown(detail(Intent().putExtra("orderId", "o3")), R.id.btnRateOrder))
    }

    @Test
    fun theExpiryWorkerExpiresAPastHoldOnBothCopiesReturnsStockAndPushesBothSides() {
        // Both sides have tokens, so each can receive one expiry push.
        write("users/c1/fcmToken", "tok-c1")
        write("users/s1/fcmToken", "tok-s1")
        write("shops/s1/products/p1/qty", 5)
        // o2 ran out one second ago; o6 has an hour left and must stay ACCEPTED.
        put("o2", "ACCEPTED", 2) { it.copy(acceptedAt = now - 7_200_000L, validUntil = now - 1_000L) }
        put("o6", "ACCEPTED", 1) { it.copy(acceptedAt = now, validUntil = now + 3_600_000L) }

        // The worker gets no input data and still finds the held orders on its own.
        assertEquals(ListenableWorker.Result.success(), work(Data.EMPTY) { PeriodicExpiryWorker(app, it) })
        assertEquals("EXPIRED", both("o2", "status"))
        assertTrue(both("o2", "statusTimestamps/EXPIRED") is Long)
        assertEquals("ACCEPTED", both("o6", "status"))
        // Only o2's 2 units come back: 5 + 2 = 7.
        assertEquals(7L, read("shops/s1/products/p1/qty"))
        // Pushes are compared as a set of token and type pairs, so the order they were sent in
        // does not matter.
        assertEquals(setOf("tok-c1" to "reservation_expired", "tok-s1" to "owner_reservation_expired"),
            FcmServer.sentMessages().map { it.token to it.data["type"] }.toSet())
        // The owner's expired counter goes up by exactly one.
        assertEquals(1L, read("analytics/s1/counters/expired"))
    }

    @Test
    fun aSecondExpiryPassOnAStaleCopyReturnsTheStockOnlyOnce() {
        write("shops/s1/products/p1/qty", 5)
        put("o2", "ACCEPTED", 2) { it.copy(validUntil = now - 1_000L) }
        // An in-memory copy still saying ACCEPTED, passed twice in one call.
        val stale = ShopRequest(orderId = "o2", shopOwnerUid = "s1", customerUid = "c1", status = "ACCEPTED",
            validUntil = now - 1_000L, items = listOf(milk))
        // idle lets the writes started by the call complete before the checks.
        ReservationExpiry.checkAndExpire(listOf(stale, stale)); idle()

        assertEquals("EXPIRED", both("o2", "status"))
        // Despite two passes, stock only rises from 5 to 7 and the counter to 1, so the second
        // pass changes nothing.
        assertEquals(7L, read("shops/s1/products/p1/qty"))
        assertEquals(1L, read("analytics/s1/counters/expired"))
    }

    @Test
    fun aPushReachesTheDeviceOfAUserWithATokenAndTheReminderWorkersNotify() {
        // After idle the token is found under users/c1/fcmToken, so getting it leads to it being
        // stored for the signed-in user.
        val token = FcmServer.deviceToken(app)
        idle()
        assertEquals(token, read("users/c1/fcmToken"))
        FcmPushSender.sendToUser("c1", "Order ready", "Come pick up", mapOf("orderId" to "o1", "type" to "order_update"))
        // c9 has no token, so this send produces neither a message nor a notification.
        FcmPushSender.sendToUser("c9", "Nobody", "No token")
        idle()
        // Only the c1 push reaches the device, and it is posted under its title.
        assertEquals(listOf("Order ready"), titles())
        assertEquals(1, FcmServer.sentMessages().size)

        // expiry reminders go out only while the order is still held
        put("o2", "ACCEPTED", 2)
        put("o3", "COMPLETED", 1)
        fun remind(order: String) = work(Data.Builder().putString("orderId", order).putString("shopName", "Alpha")
            .putString("customerUid", "c1").putString("ownerUid", "s1").putString("type", "customer_5min").build()) {
            ExpiryNotificationWorker(app, it)
        }
        // o3 is COMPLETED, so its reminder succeeds but sends nothing, and the count stays 1.
        assertEquals(ListenableWorker.Result.success(), remind("o3"))
        assertEquals(1, FcmServer.sentMessages().size)
        // o2 is still ACCEPTED, so its reminder sends an expiry_urgent push and posts the 5-minute
        // title.
        assertEquals(ListenableWorker.Result.success(), remind("o2"))
        assertEquals("expiry_urgent", FcmServer.sentMessages().last().data["type"])
        assertTrue(titles().contains(app.getString(R.string.notif_expiry_5min_title)))

        // The nudge is posted as a local notification, and its tap opens the product screen for s1
        // under the SHOP_OWNER_UID key.
        work(Data.Builder().putString("shopName", "Alpha").putString("firstItemName", "Milk")
            .putString("shopOwnerUid", "s1").build()) { ReorderNudgeWorker(app, it) }
        // The title is built from the first item's name, Milk.
        val nudge = notifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Running low on Milk? 🛒" }
        val open = shadowOf(nudge.contentIntent).savedIntent
        assertEquals(ShopProductsActivity::class.java.name, open.component?.className)
        assertEquals("s1", open.getStringExtra("SHOP_OWNER_UID"))
    }
}

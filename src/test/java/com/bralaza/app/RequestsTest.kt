/*
 * Tests the shop owner's requests screen, running its activity under Robolectric against data
 * seeded by the test. Each request is stored twice, under `requests_by_owner/<shop>/<id>` and
 * `requests_by_customer/<customer>/<id>`. The tests tap a row to open `RequestActionBottomSheet`,
 * then press its buttons or the buttons of the `AlertDialog` that follows. They then read back the
 * stored values, the stock counts and the queued WorkManager jobs. `both` compares a key across
 * the two copies, so every check on a request also checks that the copies match. Every helper that
 * acts calls `idle()` before returning, so asynchronous writes and listeners settle before a test
 * asserts.
 */
package com.bralaza.app

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.bralaza.app.TestSupport.idle
import com.bralaza.app.TestSupport.read
import com.bralaza.app.TestSupport.write
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** Issue 11: the owner's incoming requests and the action sheet. */
@RunWith(RobolectricTestRunner::class)
class RequestsTest {

    /**
     * `put` always stores `total = 60.0`, whatever the items. That matches milk's 2 × 30, and it
     * is also why the pickup test expects 60.0 revenue even though rice is in that order.
     */
    private val milk = CartItem(productId = "p1", productName = "Milk", price = 30.0, qty = 2)
    private val rice = CartItem(productId = "p2", productName = "Rice", price = 50.0, qty = 3)

    /**
     * Runs before every test: it resets the shared test state and signs in `owner1`, the default
     * shop that `put` and `stock` write under.
     */
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signIn("owner1")
    }

    /**
     * Builds one `ShopRequest` and writes the same object to both the owner path and the customer
     * path. The `edit` lambda lets a test override fields through `copy`. The default timestamp is
     * `id.hashCode() + 1_000_000`, so tests that depend on row order set `timestamp` themselves.
     * For example, f1 = 2 and f2 = 1 put f1 at row 0, so newer requests list first.
     */
    private fun put(id: String, status: String, vararg items: CartItem, shop: String = "owner1",
                    customer: String = "cust1", edit: (ShopRequest) -> ShopRequest = { it }) {
        val r = edit(ShopRequest(orderId = id, shopOwnerUid = shop, customerUid = customer, shopName = "Corner",
            customerName = "Asha", status = status, total = 60.0, timestamp = id.hashCode().toLong() + 1_000_000,
            items = items.toList()))
        write("requests_by_owner/$shop/$id", r)
        write("requests_by_customer/$customer/$id", r)
    }

    /**
     * Seeds one product with a quantity and `available = true`. Accepting a request lowers this
     * `qty`, and a completed partial pickup raises it.
     */
    private fun stock(product: String, qty: Int, shop: String = "owner1") =
        write("shops/$shop/products/$product", mapOf("qty" to qty, "available" to true))

    /**
     * `setup()` takes the activity through create, start and resume, and `idle()` lets its first
     * data load finish before a test looks at it.
     */
    private fun screen(): ShopOwnerRequestsActivity =
        Robolectric.buildActivity(ShopOwnerRequestsActivity::class.java).setup().get().also { idle() }

    /** Taps the row at [pos] and returns the opened action sheet's view. */
    private fun sheet(a: ShopOwnerRequestsActivity, pos: Int = 0): View {
        // The RecyclerView is measured and laid out at 1080×1920 by hand. Without a layout pass it
        // creates no view holders, and `findViewHolderForAdapterPosition` would return null and
        // make `!!` throw. The last sheet fragment is taken because earlier taps may leave older
        // sheets in the fragment manager.
        val rv = a.findViewById<RecyclerView>(R.id.recyclerViewRequests)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        idle()
        return a.supportFragmentManager.fragments.filterIsInstance<RequestActionBottomSheet>().last().requireView()
    }

    private fun click(v: View, id: Int) { v.findViewById<View>(id).performClick(); idle() }

    /**
     * Returns the most recently shown AppCompat `AlertDialog`. A test that opens a second dialog,
     * such as the stock correction after a rejection, gets the newer one.
     */
    private fun alert(): androidx.appcompat.app.AlertDialog =
        ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().last()

    private fun press(d: androidx.appcompat.app.AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }

    /**
     * Collects depth first every view of `type`, including the receiver itself, by recursing into
     * each `ViewGroup` child. This lets tests find Snackbar text or dialog inputs without knowing
     * their ids.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /**
     * Blocks on the WorkManager future for the jobs with this tag. Tags follow the pattern
     * `expiry_<orderId>_<kind>`.
     */
    private fun works(tag: String): List<WorkInfo> =
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get()

    /**
     * Returns the owner copy's value and fails if the customer copy differs. Two missing keys
     * compare equal as null.
     */
    private fun both(id: String, key: String, customer: String = "cust1", shop: String = "owner1"): Any? =
        read("requests_by_owner/$shop/$id/$key").also { assertEquals(it, read("requests_by_customer/$customer/$id/$key")) }

    @Test
    fun tabsCountRequestsAndANewOneArrivesWithSnackbar() {
        // The four requests give 2 pending, 1 accepted and 1 completed, so the tabs read 2/1/1.
        // The Pending tab starts selected and shows 2 rows.
        put("a1", "PENDING", milk); put("a2", "PENDING", milk); put("a3", "ACCEPTED", milk); put("a4", "COMPLETED", milk)
        val a = screen()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerViewRequests)
        assertEquals("Pending (2)", a.findViewById<TextView>(R.id.btnPending).text.toString())
        assertEquals("Active (1)", a.findViewById<TextView>(R.id.btnActive).text.toString())
        assertEquals("History (1)", a.findViewById<TextView>(R.id.btnHistory).text.toString())
        assertEquals(2, rv.adapter!!.itemCount)
        a.findViewById<View>(R.id.btnHistory).performClick()
        assertEquals(1, rv.adapter!!.itemCount)

        // This request is written after the screen is open, so the counts must update live.
        // Pending becomes 3 while the History list stays at 1 row, and the new-request Snackbar is
        // found by scanning every TextView for the formatted string with count 1.
        put("a5", "PENDING", milk)
        assertEquals("Pending (3)", a.findViewById<TextView>(R.id.btnPending).text.toString())
        assertEquals(1, rv.adapter!!.itemCount) // the History tab stays selected
        val texts = a.window.decorView.all(TextView::class.java).map { it.text.toString() }
        assertTrue(texts.contains(a.getString(R.string.requests_new_arrived, 1)))
    }

    @Test
    fun acceptWritesBothCopiesLowersStockQueuesRemindersAndNotifies() {
        // A 120-minute hold means `validUntil - acceptedAt` = 120 × 60 000 = 7 200 000 ms. Stock 5
        // minus milk's 2 leaves 3.
        write("shops/owner1/holdDurationMinutes", 120)
        stock("p1", 5)
        put("b1", "PENDING", milk)
        click(sheet(screen()), R.id.btnAcceptAction)

        assertEquals("ACCEPTED", both("b1", "status"))
        // The reservation code must be four digits with a non-zero first digit, so it lies in
        // 1000–9999.
        assertTrue((both("b1", "reservationCode") as String).matches(Regex("[1-9]\\d{3}")))
        assertEquals(120 * 60_000L, (both("b1", "validUntil") as Long) - (both("b1", "acceptedAt") as Long))
        assertEquals(both("b1", "acceptedAt"), both("b1", "statusTimestamps/ACCEPTED"))
        assertEquals(3L, read("shops/owner1/products/p1/qty"))
        // Accepting queues three reminder jobs, one per kind, each tagged with the order id.
        for (kind in listOf("customer_30", "customer_5", "owner_15"))
            assertEquals(WorkInfo.State.ENQUEUED, works("expiry_b1_$kind").single().state)
        val notes = read("notifications/cust1") as Map<*, *>
        assertEquals("Order accepted", (notes.values.single() as Map<*, *>)["title"])
        // reliability and analytics
        assertEquals(1L, read("analytics/owner1/counters/accepted"))
        assertEquals(1L, read("analytics/owner1/counters/responseCount"))
        assertNotNull(read("shops/owner1/reliabilityScore"))
        assertEquals(1L, read("analytics/owner1/summary/acceptedRequests"))
        assertEquals(1L, read("analytics/shops/owner1/stats/acceptedOrders"))
    }

    @Test
    fun acceptClampsShortStockAtZeroAndHoldsForTheShorterLimit() {
        // no holdDurationMinutes: 240 by default; the customer asked for 30
        stock("p1", 1)
        // The request asks for 3 milk while only 1 is in stock, so the stock is clamped to 0
        // instead of going to −2. No shop hold is set, so the owner hold is stored as the default
        // 240. The customer's 30 minutes is shorter, so `validUntil` is 30 × 60 000 ms after
        // acceptance.
        put("c1", "PENDING", milk.copy(qty = 3)) { it.copy(customerRequestedMinutes = 30) }
        click(sheet(screen()), R.id.btnAcceptAction)

        assertEquals("ACCEPTED", both("c1", "status"))
        assertEquals(0L, read("shops/owner1/products/p1/qty"))
        assertEquals(240L, read("requests_by_owner/owner1/c1/ownerHoldMinutes"))
        assertEquals(30 * 60_000L, (both("c1", "validUntil") as Long) - (both("c1", "acceptedAt") as Long))
        // a 30-minute hold leaves no time for the 30-minute reminder
        assertTrue(works("expiry_c1_customer_30").isEmpty())
        assertEquals(1, works("expiry_c1_owner_15").size)
    }

    @Test
    fun acceptTappedTwiceDeductsOnceAndASheetClosedBeforeTheWritesFinishStillCompletes() {
        stock("p1", 5)
        put("i1", "PENDING", milk)
        val a = screen()
        val accept = sheet(a).findViewById<View>(R.id.btnAcceptAction)
        // Accept is tapped twice and the sheet is dismissed before `idle()` runs the writes. The
        // stock still drops only once (5 − 2 = 3), there is exactly one notification and one
        // `owner_15` job, and the status still becomes ACCEPTED.
        accept.performClick(); accept.performClick()
        a.supportFragmentManager.fragments.filterIsInstance<RequestActionBottomSheet>().single().dismiss()
        idle()

        assertEquals("ACCEPTED", both("i1", "status"))
        assertEquals(3L, read("shops/owner1/products/p1/qty"))
        assertEquals(1, (read("notifications/cust1") as Map<*, *>).size)
        assertEquals(1, works("expiry_i1_owner_15").size)
    }

    @Test
    fun aSheetRecreatedByTheSystemClosesWithoutACrash() {
        put("k1", "PENDING", milk)
        // The controller is kept so that `recreate()` can be called. After recreation, no
        // `RequestActionBottomSheet` may remain attached.
        val c = Robolectric.buildActivity(ShopOwnerRequestsActivity::class.java).setup().also { idle() }
        sheet(c.get())
        c.recreate(); idle()
        assertTrue(c.get().supportFragmentManager.fragments.none { it is RequestActionBottomSheet })
    }

    @Test
    fun rejectOutOfStockZeroesTheProductThenTheCorrectionSetsIt() {
        stock("p1", 7)
        put("d1", "PENDING", milk)
        click(sheet(screen()), R.id.btnRejectAction)
        // The positive button takes the first reason, "Out of stock". That zeroes the product (7 →
        // 0), marks it unavailable and counts an out-of-stock rejection.
        press(alert(), DialogInterface.BUTTON_POSITIVE) // first reason: out of stock

        assertEquals("REJECTED", both("d1", "status"))
        assertEquals("Out of stock", both("d1", "rejectionReason"))
        assertEquals(0L, read("shops/owner1/products/p1/qty"))
        assertEquals(false, read("shops/owner1/products/p1/available"))
        assertEquals(1L, read("analytics/owner1/counters/outOfStockRejections"))
        assertEquals(1L, read("analytics/owner1/summary/rejectedRequests"))

        // A second dialog with a single EditText follows, for correcting the stock. Entering 4
        // sets `qty` to 4 and makes the product available again.
        val correction = alert()
        correction.window!!.decorView.all(EditText::class.java).single().setText("4")
        press(correction, DialogInterface.BUTTON_POSITIVE)
        assertEquals(4L, read("shops/owner1/products/p1/qty"))
        assertEquals(true, read("shops/owner1/products/p1/available"))
    }

    @Test
    fun readyThenCompleteWithPartialPickupReturnsTheRestAndQueuesTheNudge() {
        // Order e1 reserves milk 2 and rice 3, and the current stock is p1 0 and p2 10. Complete
        // stays hidden until the order is marked ready, so a fresh sheet is opened after Ready.
        stock("p1", 0); stock("p2", 10)
        put("e1", "ACCEPTED", milk, rice)
        val a = screen()
        a.findViewById<View>(R.id.btnActive).performClick()
        val first = sheet(a)
        assertEquals(View.GONE, first.findViewById<View>(R.id.btnCompleteAction).visibility)
        click(first, R.id.btnReadyForPickupAction)
        assertEquals("READY FOR PICKUP", both("e1", "status"))

        click(sheet(a), R.id.btnCompleteAction)
        val pickup = alert()
        val inputs = pickup.window!!.decorView.all(EditText::class.java)
        // The pickup inputs start at the reserved quantities, 2 and 3. Entering 1 and 9 stores 1
        // and 3, because anything above the reservation counts as the full amount. The unpicked
        // milk is returned (0 + 2 − 1 = 1), rice stays at 10, and one unique `reorder_e1` job is
        // queued.
        assertEquals(listOf("2", "3"), inputs.map { it.text.toString() })
        inputs[0].setText("1")
        inputs[1].setText("9") // more than reserved counts as all of it
        press(pickup, DialogInterface.BUTTON_POSITIVE)

        assertEquals("COMPLETED", both("e1", "status"))
        assertEquals(mapOf("p1" to 1L, "p2" to 3L), both("e1", "actualQtyPickedUp"))
        assertEquals(1L, read("shops/owner1/products/p1/qty"))
        assertEquals(10L, read("shops/owner1/products/p2/qty"))
        assertEquals(1, WorkManager.getInstance(a).getWorkInfosForUniqueWork("reorder_e1").get().size)
        assertEquals(1L, read("analytics/owner1/summary/completedRequests"))
        assertEquals(1L, read("analytics/owner1/counters/completed"))
        assertEquals(60.0, read("analytics/owner1/summary/totalRevenue"))
    }

    @Test
    fun completingWithAnItemWithoutProductIdStoresThePickupOfTheOthers() {
        stock("p1", 0)
        // The second item has an empty `productId`. Its input is filled in like the others, but
        // only p1 appears in `actualQtyPickedUp`, and milk's stock becomes 0 + (2 − 1) = 1.
        put("j1", "READY FOR PICKUP", milk, milk.copy(productId = "", productName = "Loose sugar"))
        val a = screen()
        a.findViewById<View>(R.id.btnActive).performClick()
        click(sheet(a), R.id.btnCompleteAction)
        val pickup = alert()
        pickup.window!!.decorView.all(EditText::class.java).forEach { it.setText("1") }
        press(pickup, DialogInterface.BUTTON_POSITIVE)

        assertEquals("COMPLETED", both("j1", "status"))
        assertEquals(mapOf("p1" to 1L), both("j1", "actualQtyPickedUp"))
        assertEquals(1L, read("shops/owner1/products/p1/qty"))
    }

    @Test
    fun anExtensionIsAcceptedOrDeclined() {
        // Both requests have a pending 30-minute extension. f1 (timestamp 2) is row 0 and f2 is
        // row 1. Opening each row's sheet shows the extension alert straight away.
        val until = 5_000_000_000_000L
        put("f1", "ACCEPTED", milk) { it.copy(validUntil = until, extensionStatus = "PENDING", extensionMinutesRequested = 30, timestamp = 2) }
        put("f2", "ACCEPTED", milk) { it.copy(validUntil = until, extensionStatus = "PENDING", extensionMinutesRequested = 30, timestamp = 1) }
        val a = screen()
        a.findViewById<View>(R.id.btnActive).performClick()

        sheet(a, 0)
        // Accepting moves `validUntil` forward by 30 × 60 000 = 1 800 000 ms, sets
        // `extensionCount` to 1 and queues an `owner_15` reminder for the new end time. Declining
        // on f2 leaves `validUntil` unchanged.
        press(alert(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("ACCEPTED", both("f1", "extensionStatus"))
        assertEquals(until + 30 * 60_000L, both("f1", "validUntil"))
        assertEquals(1L, both("f1", "extensionCount"))
        assertEquals(1, works("expiry_f1_owner_15").size)

        sheet(a, 1)
        press(alert(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals("DECLINED", both("f2", "extensionStatus"))
        assertEquals(until, both("f2", "validUntil"))
        val types = (read("notifications/cust1") as Map<*, *>).values.map { (it as Map<*, *>)["type"] }
        assertEquals(setOf("extension_accepted", "extension_declined"), types.toSet())
    }

    @Test
    fun contactCallsAndWhatsAppsTheProfilePhoneAndOpensTheChat() {
        // Only cust1 has a profile phone. g1 (cust1, timestamp 2) is row 0 and g2 (cust2) is row
        // 1. The extra `idle()` calls let the sheet's pending reads finish before its buttons are
        // checked.
        write("users/cust1/profile/phone", "9876543210")
        put("g1", "PENDING", milk) { it.copy(timestamp = 2) }
        put("g2", "PENDING", milk, customer = "cust2") { it.copy(timestamp = 1) }
        val a = screen()
        val v = sheet(a, 0)
        idle()
        click(v, R.id.btnSheetCall)
        shadowOf(a).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:9876543210", it.dataString)
        }
        click(v, R.id.btnSheetWhatsApp)
        shadowOf(a).nextStartedActivity.let {
            // The WhatsApp link adds 91 in front of the ten-digit phone: 9876543210 becomes
            // 919876543210. The chat id is the customer uid, then the owner uid.
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://wa.me/919876543210", it.dataString)
        }
        click(v, R.id.btnSheetMessage)
        shadowOf(a).nextStartedActivity.let {
            assertEquals(ChatActivity::class.java.name, it.component?.className)
            assertEquals("cust1_owner1", it.getStringExtra("chatId"))
        }

        // a customer with no phone: no call or WhatsApp button
        val none = sheet(a, 1)
        idle()
        assertEquals(View.GONE, none.findViewById<View>(R.id.btnSheetCall).visibility)
        assertEquals(View.GONE, none.findViewById<View>(R.id.btnSheetWhatsApp).visibility)
    }

    @Test
    fun aStaffSessionActsOnTheResolvedShop() {
        // The signed-in user is `staff1`, but the session points at `shop9` as staff. The accept
        // and the stock change must land under `shop9`, and nothing may be written under the staff
        // uid.
        TestSupport.signIn("staff1")
        ShopSession.shopId = "shop9"; ShopSession.isStaff = true
        stock("p1", 5, shop = "shop9")
        put("h1", "PENDING", milk, shop = "shop9")
        click(sheet(screen()), R.id.btnAcceptAction)

        assertEquals("ACCEPTED", both("h1", "status", shop = "shop9"))
        assertEquals(3L, read("shops/shop9/products/p1/qty"))
        assertNull(read("requests_by_owner/staff1"))
        assertNull(read("shops/staff1"))
    }
}

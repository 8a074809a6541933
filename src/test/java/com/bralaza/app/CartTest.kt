/*
 * Robolectric tests for the shop page, its reviews, the product sheet, the cart and the order
 * confirmation. setUp clears the cart, signs in c1 and writes two LIVE shops: s1 with a rating, a
 * phone, an available product with stock 3 and an unavailable one, and s2 with one product.
 * Activities are opened through start with the extras another screen would send, bottom sheets are
 * taken from ShadowDialog, and results are read back from the database and CartManager.
 */
package com.bralaza.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bralaza.app.TestSupport.idle
import com.bralaza.app.TestSupport.read
import com.bralaza.app.TestSupport.rows
import com.bralaza.app.TestSupport.startedFrom
import com.bralaza.app.TestSupport.text
import com.bralaza.app.TestSupport.write
import com.google.android.material.R as MR
import com.google.android.material.bottomsheet.BottomSheetDialog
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

/** Issue 6 (part): the shop page, its reviews, the product sheet, the cart and the order confirmation. */
@RunWith(RobolectricTestRunner::class)
class CartTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reset()
        // The cart is cleared so items left by another test cannot trigger the one-shop rule or
        // change totals.
        CartManager.clearCart()
        TestSupport.signIn("c1")
        fun product(name: String, price: Double, qty: Int, available: Boolean = true) =
            mapOf("name" to name, "price" to price, "qty" to qty, "category" to "Grocery", "available" to available)
        write("shops", mapOf(
            "s1" to mapOf("name" to "Asha Stores", "market" to "MG Road", "shopStatus" to "LIVE", "phone" to "9845012345",
                "avgRating" to 4.5, "reviewCount" to 2, "products" to mapOf(
                    "p1" to product("Basmati Rice", 120.0, 3), "p2" to product("Red Rice", 50.0, 5, available = false))),
            "s2" to mapOf("name" to "Bala Traders", "market" to "Brigade Road", "shopStatus" to "LIVE",
                "products" to mapOf("p3" to product("Rice Scoop", 40.0, 5)))))
    }

    /**
     * Builds the activity from an intent carrying the given extras, then idles so its reads
     * deliver.
     */
    private fun <T : android.app.Activity> start(type: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(type, Intent(app, type).apply(extras)).setup().get().also { idle() }

    /** The shop page as BrowseShopsActivity opens it. */
    private fun shopPage() = start(ShopProductsActivity::class.java) {
        putExtra("SHOP_OWNER_UID", "s1"); putExtra("SHOP_NAME", "Asha Stores")
        putExtra("MARKET", "MG Road"); putExtra("DISTANCE", 1.0)
    }

    /**
     * Takes the latest dialog shown; the cast throws if it is not a bottom sheet.
     */
    private fun sheet() = ShadowDialog.getLatestDialog() as BottomSheetDialog

    /**
     * The !! fails at once when a lookup found no view, and idle() lets the click's effects run.
     */
    private fun click(v: View?) { v!!.performClick(); idle() }

    @Test
    fun shopPageListsAvailableProductsFollowsSharesDialsAndOpensReviews() {
        val shop = shopPage()
        val list = shop.findViewById<RecyclerView>(R.id.recyclerViewProducts)
        // The unavailable Red Rice is left off the shop page.
        assertEquals(listOf("Basmati Rice"), rows(list).map { it.text(R.id.tvProductName) })
        // The summary is built from the shop node's avgRating and reviewCount.
        assertEquals("★ 4.5 (2 reviews)", shop.window.decorView.text(R.id.tvReviewsSummary))

        val follow = shop.findViewById<TextView>(R.id.btnFollowShop)
        click(follow)
        // Following writes true at follows/{shop}/{uid}; the second click removes that node.
        assertEquals(true, read("follows/s1/c1"))
        assertEquals("✔ Following", follow.text.toString())
        click(follow)
        assertNull(read("follows/s1/c1"))

        click(shop.findViewById(R.id.btnShareShop))
        val share = shadowOf(shop).nextStartedActivity
        // The share goes through a chooser wrapping an ACTION_SEND whose text names the shop.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Asha Stores"))

        click(shop.findViewById(R.id.btnCallShop))
        val dial = shadowOf(shop).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // ACTION_DIAL opens the dialer with the shop's phone as a tel: URI and places no call.
        assertEquals("tel:9845012345", dial.dataString)

        click(shop.findViewById(R.id.reviewsBanner))
        val reviews = shadowOf(shop).nextStartedActivity
        assertEquals(ShopReviewsActivity::class.java.name, reviews.component?.className)
        assertEquals("s1", reviews.getStringExtra("SHOP_OWNER_UID"))
    }

    @Test
    fun reviewsShowAverageHistogramAndNewestFirst() {
        fun review(name: String, rating: Int, time: Long) =
            mapOf("customerName" to name, "rating" to rating, "comment" to "ok", "timestamp" to time)
        write("reviews/s1", mapOf("r1" to review("Ravi", 5, 2000), "r2" to review("Mina", 4, 1000),
            "r3" to review("Geeta", 2, 3000)))
        val a = start(ShopReviewsActivity::class.java) { putExtra("SHOP_OWNER_UID", "s1"); putExtra("SHOP_NAME", "Asha") }
        val root = a.window.decorView
        // Ratings 5, 4 and 2 average 11/3 = 3.67, shown to one decimal as "3.7".
        assertEquals("3.7", root.text(R.id.tvAvgRating))
        assertEquals("3 reviews", root.text(R.id.tvReviewCount))
        val bars = a.findViewById<ViewGroup>(R.id.containerStarBars)
        // The bars run from 5 stars down to 1: one 5, one 4, no 3, one 2, no 1.
        assertEquals(listOf("1", "1", "0", "1", "0"), (0 until bars.childCount).map { bars.getChildAt(it).text(R.id.tvBarCount) })
        // Reviews are ordered newest first by timestamp: 3000, then 2000, then 1000.
        assertEquals(listOf("Geeta", "Ravi", "Mina"),
            rows(a.findViewById(R.id.recyclerReviews)).map { it.text(R.id.tvReviewerName) })
    }

    @Test
    fun productSheetAddsUpToStockNotifiesOnUnavailableAndRefusesASecondShop() {
        val shop = shopPage()
        click(rows(shop.findViewById(R.id.recyclerViewProducts))[0])
        val add = sheet()
        assertEquals("₹120 / pcs · 3 pcs available", add.window!!.decorView.text(R.id.tvPriceQty))
        // Stock is 3: the third "+" is refused.
        repeat(3) { click(add.findViewById(R.id.btnPlus)) }
        // The quantity starts at 1, so two presses reach the stock of 3 and the third is refused.
        assertEquals("3 pcs", add.window!!.decorView.text(R.id.tvSelectedQty))
        click(add.findViewById(R.id.btnRequest))
        assertEquals(listOf("p1" to 3), CartManager.getItems().map { it.productId to it.qty })
        // Adding to the cart closes the sheet.
        assertFalse(add.isShowing)
        // With the whole stock in the cart, adding again changes nothing.
        click(rows(shop.findViewById(R.id.recyclerViewProducts))[0])
        click(sheet().findViewById(R.id.btnRequest))
        assertEquals(listOf("p1" to 3), CartManager.getItems().map { it.productId to it.qty })

        // The sheet is built directly for an unavailable product to reach its notify path.
        ProductBottomSheetDialog(shop, ProductResult(name = "Red Rice", available = false, productId = "p2",
            shopOwnerUid = "s1")).show()
        idle()
        val notify = sheet()
        assertEquals(View.GONE, notify.findViewById<View>(R.id.btnRequest)!!.visibility)
        // The notify button is found by position, as the last child of the layout holding tvName.
        val content = notify.findViewById<View>(R.id.tvName)!!.parent as ViewGroup
        val button = content.getChildAt(content.childCount - 1) as TextView
        assertEquals("Notify me", button.text.toString())
        click(button)
        // The request is stored as a Long at notify_me/{shop}/{product}/{uid}, and the button is
        // disabled so it is sent once.
        assertTrue(read("notify_me/s1/p2/c1") is Long)
        assertFalse(button.isEnabled)

        // Another shop's product is refused while the cart holds this shop's items.
        ProductBottomSheetDialog(shop, ProductResult(name = "Rice Scoop", price = 40.0, qty = 5, productId = "p3",
            shopOwnerUid = "s2", shopName = "Bala Traders")).show()
        idle()
        val other = sheet()
        // The cart keeps its s1 item, the sheet stays open and the refusal is shown in a snackbar
        // inside the sheet.
        click(other.findViewById(R.id.btnRequest))
        assertEquals(listOf("p1"), CartManager.getItems().map { it.productId })
        assertTrue(other.isShowing)
        assertEquals("Your cart can hold items from one shop only", other.window!!.decorView.text(MR.id.snackbar_text))
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun cartChangesQuantitiesUndoesASwipeAndSendsTheRequest() {
        // availableStock is 5, so the plus press on the rice below is allowed.
        fun item(id: String, name: String, price: Double, qty: Int) = CartItem(productId = id, productName = name,
            price = price, qty = qty, shopOwnerUid = "s1", shopName = "Asha Stores", market = "MG Road", availableStock = 5)
        CartManager.addItem(item("p1", "Basmati Rice", 120.0, 1))
        CartManager.addItem(item("p4", "Toor Dal", 80.0, 2))
        val cart = start(CartActivity::class.java)
        val list = cart.recyclerView
        click(rows(list)[0].findViewById(R.id.btnPlus))
        click(rows(list)[1].findViewById(R.id.btnMinus))
        // Rice goes from 1 to 2 and dal from 2 to 1: 2×120 + 1×80 = ₹320.00.
        assertEquals("₹320.00", cart.window.decorView.text(R.id.tvTotal))

        // Swipe the dal away, then undo.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        idle()
        assertEquals(listOf("p1"), CartManager.getItems().map { it.productId })
        assertEquals("Toor Dal removed", cart.window.decorView.text(MR.id.snackbar_text))
        click(cart.findViewById(MR.id.snackbar_action))
        // Undo puts the dal back with its quantity of 1, after the rice.
        assertEquals(listOf("p1" to 2, "p4" to 1), CartManager.getItems().map { it.productId to it.qty })

        cart.findViewById<TextView>(R.id.etCustomerNote).text = "Ring the bell"
        click(cart.findViewById(R.id.btnSendRequest))
        // Sending asks for confirmation; the positive button places the request.
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        // The request is written once under the owner and again under the customer with the same
        // id and content.
        val (id, request) = (read("requests_by_owner/s1") as Map<String, Map<String, Any?>>).entries.single()
        assertEquals(request, read("requests_by_customer/c1/$id"))
        assertEquals(listOf("Ring the bell", 320.0, "PENDING", "c1"),
            listOf(request["customerNote"], request["total"], request["status"], request["customerUid"]))
        val notice = (read("notifications/s1") as Map<String, Map<String, Any?>>).values.single()
        // The owner gets one notification naming the new order.
        assertEquals(listOf(id, "new_order"), listOf(notice["orderId"], notice["type"]))
        assertTrue(CartManager.getItems().isEmpty())

        val done = shadowOf(cart).nextStartedActivity
        assertEquals(OrderSuccessActivity::class.java.name, done.component?.className)
        val success = Robolectric.buildActivity(OrderSuccessActivity::class.java, done).setup().get()
        // The confirmation shows "#" and the last 8 characters of the order id, in upper case.
        assertEquals("#" + id.takeLast(8).uppercase(), success.window.decorView.text(R.id.tvOrderId))
        assertEquals("₹320.00", success.window.decorView.text(R.id.tvSuccessTotal))
        click(success.findViewById(R.id.btnViewOrders))
        // Each button on the confirmation screen opens its target screen, orders then home.
        assertEquals(CustomerRequestsActivity::class.java.name, startedFrom(success))
        click(success.findViewById(R.id.btnBackHome))
        assertEquals(CustomerHomeActivity::class.java.name, startedFrom(success))
    }
}

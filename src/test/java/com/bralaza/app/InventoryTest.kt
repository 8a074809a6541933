/*
 * Robolectric tests cover the owner's product screens. They check the live inventory list with its
 * search, category chips, quantity, verification, availability and delete rules. They also check
 * adding by form, by voice and with a picked image, editing, bulk voice entry, and writes made
 * during a staff session. Products are written and read under shops/<shop>/products in
 * TestSupport's store. Helpers read cards from the list's LinearLayout container, lay out the bulk
 * RecyclerView, and answer activities started for a result the way a recognizer or image picker
 * would. setUp signs in as o1, and that uid is the shop id the default products() path reads.
 */
package com.bralaza.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.io.File

/** The owner's inventory: the product list, adding by form, voice and image, editing, bulk voice add. */
@RunWith(RobolectricTestRunner::class)
class InventoryTest {

    /**
     * A getter, so each test gets its own current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signIn("o1")
    }

    /**
     * Builds a product with defaults, overridden per argument. Reads from the store return qty as
     * a Long, as the 12L and 20L asserts show.
     */
    private fun product(name: String, category: String = "Grocery", qty: Int = 20, unit: String = "kg", price: Double = 45.0) =
        mapOf("name" to name, "category" to category, "qty" to qty, "unit" to unit, "price" to price)

    /**
     * Returns null when the shop has no products at all, which the form test uses to show nothing
     * was saved.
     */
    @Suppress("UNCHECKED_CAST")
    private fun products(shop: String = "o1") = TestSupport.read("shops/$shop/products") as Map<String, Map<String, Any?>>?

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { TestSupport.idle() }

    /**
     * Clicks, then calls idle, so any writes and dialogs the click starts have happened before the
     * next assert.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); TestSupport.idle() }

    /**
     * No idle follows. Asserting right after this relies on the screen reacting synchronously, as
     * the search filter does.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Cards are the container's direct children, so the lists below show only what is inflated at
     * that moment.
     */
    private fun cards(a: Activity) = a.findViewById<LinearLayout>(R.id.containerProducts).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }

    private fun names(a: Activity) = cards(a).map { it.findViewById<TextView>(R.id.tvProductName).text.toString() }

    /**
     * single throws if there is no card with that name or there are two. Callers look the card up
     * again after each change, because the list can rebuild its cards.
     */
    private fun card(a: Activity, name: String) = cards(a).single { it.findViewById<TextView>(R.id.tvProductName).text.toString() == name }

    /** The availability button, in the row the screen inserts into the card. */
    private fun toggle(card: View) = (((card as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(3) as ViewGroup).getChildAt(0)

    /**
     * The dialog most recently shown, such as the delete confirmation or the restock question.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Answers the intent the activity started for a result, as the other app (recognizer, picker) would. */
    private fun answer(a: Activity, data: Intent): Intent {
        // Reading the result request removes it from the queue. receiveResult sends RESULT_OK with
        // data back under that request's code.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data)
        TestSupport.idle()
        // The request is returned so callers can check its action, type or extras.
        return asked
    }

    /**
     * Speech results arrive as a list of candidate strings under EXTRA_RESULTS. Only one candidate
     * is given.
     */
    private fun speech(text: String) = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))

    private fun image(bytes: ByteArray): Intent {
        // A content URI whose stream ContentResolver serves through the shadow. The supplier
        // creates a new stream from the bytes on each open.
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return Intent().setData(uri)
    }

    /** The bulk rows as laid out now. */
    private fun rows(a: Activity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.rvBulkProducts)
        // With no item animator, removed rows leave the layout at once instead of staying as
        // animating children.
        rv.itemAnimator = null
        // The 4000 px height lets every row bind. The result lists children in layout order.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Builds the intent the list sends to the edit screen. A null PRODUCT_ID lets a test check
     * that the screen closes.
     */
    private fun editIntent(id: String?) = Intent(app, EditProductActivity::class.java).putExtra("PRODUCT_ID", id)
        .putExtra("PRODUCT_NAME", "Sugar").putExtra("PRODUCT_PRICE", 45.0).putExtra("PRODUCT_QTY", 20)
        .putExtra("PRODUCT_UNIT", "kg").putExtra("PRODUCT_CATEGORY", "Grocery")

    @Test
    fun inventoryListsLiveFiltersAndWritesQuantityAndVerification() {
        // p1 exists before the screen opens and p2 is written afterwards, so Hammer's card proves
        // the list updates live.
        TestSupport.write("shops/o1/products/p1", product("Sugar"))
        val a = start(ProductListActivity::class.java)
        TestSupport.write("shops/o1/products/p2", product("Hammer", "Hardware", 3, "pcs", 200.0))
        assertEquals(listOf("Sugar", "Hammer"), names(a))
        // A price of 45.0 is shown without decimals, followed by " / " and the unit.
        assertEquals("₹45 / kg", card(a, "Sugar").findViewById<TextView>(R.id.tvPrice).text.toString())

        // The lowercase "ham" still matches "Hammer", so the search does not depend on case.
        a.type(R.id.etSearch, "ham")
        assertEquals(listOf("Hammer"), names(a))
        // The search is cleared so that the category chip alone decides what is shown.
        a.type(R.id.etSearch, "")
        val chips = a.findViewById<LinearLayout>(R.id.chipContainer)
        (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.single { it.text == "Grocery" }.performClick()
        assertEquals(listOf("Sugar"), names(a))

        // The new quantity is typed into the card itself and only stored when btnUpdateQty is
        // pressed.
        card(a, "Sugar").findViewById<EditText>(R.id.etQtyInput).setText("12")
        card(a, "Sugar").findViewById<View>(R.id.btnUpdateQty).performClick()
        TestSupport.idle()
        card(a, "Sugar").findViewById<View>(R.id.btnVerifyToday).performClick()
        TestSupport.idle()
        assertEquals(12L, TestSupport.read("shops/o1/products/p1/qty"))
        // Only that verifiedAt is set is checked; its value is not.
        assertNotNull(TestSupport.read("shops/o1/products/p1/verifiedAt"))

        card(a, "Sugar").findViewById<View>(R.id.btnEditProduct).performClick()
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(EditProductActivity::class.java.name, edit.component?.className)
        // The edit intent carries the quantity just stored, 12, not the original 20.
        assertEquals("p1" to 12, edit.getStringExtra("PRODUCT_ID") to edit.getIntExtra("PRODUCT_QTY", 0))
        a.click(R.id.fabAddProduct)
        assertEquals(AddProductActivity::class.java.name, TestSupport.startedFrom(a))
    }

    @Test
    fun aLeftInventoryNoLongerFollowsTheProducts() {
        // Built without start, so the controller can be destroyed before any product exists.
        val screen = Robolectric.buildActivity(ProductListActivity::class.java).setup()
        screen.pause().stop().destroy()
        TestSupport.write("shops/o1/products/p1", product("Sugar"))
        // A write after destroy adds no card, so the listener was removed when the screen was
        // destroyed.
        assertEquals(emptyList<String>(), names(screen.get()))
    }

    @Test
    fun makingAProductAvailableNotifiesItsSubscribersAndClearsThem() {
        // The shop name written here is copied into each restock notification.
        TestSupport.write("shops/o1/name", "Lala Store")
        TestSupport.write("shops/o1/products/p1", product("Sugar") + mapOf("available" to false, "restockExpected" to "This week"))
        // c1 and c2 are subscribed to p1 coming back.
        TestSupport.write("notify_me/o1/p1", mapOf("c1" to true, "c2" to true))
        val a = start(ProductListActivity::class.java)

        toggle(card(a, "Sugar")).performClick()
        TestSupport.idle()
        // Making the product available clears restockExpected to "" and removes the subscriber
        // list.
        assertEquals(true, TestSupport.read("shops/o1/products/p1/available"))
        assertEquals("", TestSupport.read("shops/o1/products/p1/restockExpected"))
        assertNull(TestSupport.read("notify_me/o1/p1"))
        for (customer in listOf("c1", "c2")) {
            @Suppress("UNCHECKED_CAST")
            val sent = (TestSupport.read("notifications/$customer") as Map<String, Map<String, Any?>>).values.single()
            // Each subscriber gets exactly one notification, of type "restock" and carrying the
            // shop name.
            assertEquals("restock" to "Lala Store", sent["type"] to sent["shopName"])
        }

        // Turning it unavailable first asks when it is expected back.
        toggle(card(a, "Sugar")).performClick()
        // Choosing item 0 and then confirming stores the restock_today string as restockExpected.
        dialog().listView.performItemClick(null, 0, 0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(false, TestSupport.read("shops/o1/products/p1/available"))
        assertEquals(a.getString(R.string.restock_today), TestSupport.read("shops/o1/products/p1/restockExpected"))
    }

    @Test
    fun deletingIsRefusedWhileAnOpenRequestHoldsTheProduct() {
        TestSupport.write("shops/o1/products/p1", product("Sugar"))
        // A pending request whose items include p1 blocks deleting it.
        TestSupport.write("requests_by_owner/o1/r1", mapOf("status" to "pending", "items" to mapOf("i1" to mapOf("productId" to "p1"))))
        val a = start(ProductListActivity::class.java)

        card(a, "Sugar").findViewById<View>(R.id.btnDeleteProduct).performClick()
        TestSupport.idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // The product is still there after the confirmation.
        assertNotNull(TestSupport.read("shops/o1/products/p1"))

        // Once the request is completed, the same delete steps remove the product.
        TestSupport.write("requests_by_owner/o1/r1/status", "completed")
        card(a, "Sugar").findViewById<View>(R.id.btnDeleteProduct).performClick()
        TestSupport.idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertNull(TestSupport.read("shops/o1/products/p1"))
    }

    @Test
    fun addingByFormStoresThePickedImageAndRefusesAnEmptyName() {
        val a = start(AddProductActivity::class.java)
        a.click(R.id.btnPickImage)
        val bytes = byteArrayOf(1, 2, 3, 4)
        assertEquals("image/*", answer(a, image(bytes)).type)
        a.type(R.id.etProductPrice, "45")
        a.type(R.id.etProductQty, "2")

        // Saving with no name sets the field error and writes nothing.
        a.click(R.id.btnSaveProduct)
        assertNull(products())
        assertEquals(a.getString(R.string.error_name_required), a.findViewById<EditText>(R.id.etProductName).error)

        a.type(R.id.etProductName, "Sugar")
        a.type(R.id.etProductDiscount, "10")
        a.click(R.id.btnSaveProduct)
        val (id, p) = products()!!.entries.single()
        // The unit defaults to "pcs" and the category to "General". The discount "10" is stored as
        // 10L.
        assertEquals(listOf("Sugar", 45.0, 2L, "pcs", "General", 10L),
            listOf(p["name"], p["price"], p["qty"], p["unit"], p["category"], p["discountPercent"]))
        // imageUrl is a file URI. The picked bytes are copied to
        // filesDir/storage/product_images/<shop>/<product id>.jpg.
        val stored = File(Uri.parse(p["imageUrl"] as String).path!!)
        assertEquals(File(app.filesDir, "storage/product_images/o1/$id.jpg"), stored)
        assertArrayEquals(bytes, stored.readBytes())
        // The form closes after a successful save.
        assertTrue(a.isFinishing)
    }

    @Test
    fun aVoiceAnswerFillsTheFormAsVoiceParserReadsIt() {
        // Granting the permission up front lets the mic start the recognizer without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = start(AddProductActivity::class.java)
        a.click(R.id.btnMic)
        val asked = answer(a, speech("चीनी 2 किलो 45 रुपये"))
        // The recognizer is asked for hi-IN.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH to "hi-IN", asked.action to asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // The expected fields read "2" as the quantity, "45" as the price and "किलो" as the unit
        // "kg".
        assertEquals(listOf("चीनी", "45", "2", "kg"),
            listOf(R.id.etProductName, R.id.etProductPrice, R.id.etProductQty, R.id.spinnerUnit).map { a.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun editingUpdatesTheProductAndAMissingIdClosesTheScreen() {
        // available is false before the edit and must survive it.
        TestSupport.write("shops/o1/products/p1", product("Sugar") + ("available" to false))
        val a = start(EditProductActivity::class.java, editIntent("p1"))
        assertEquals("Sugar", a.findViewById<EditText>(R.id.etEditProductName).text.toString())
        a.type(R.id.etEditProductPrice, "50")
        a.click(R.id.btnEditPickImage)
        answer(a, image(byteArrayOf(9)))
        a.click(R.id.btnUpdateProduct)

        val p = products()!!.getValue("p1")
        // Untouched fields keep their values: qty 20 and available false. Only the price changes.
        assertEquals(listOf("Sugar", 50.0, 20L, false), listOf(p["name"], p["price"], p["qty"], p["available"]))
        // A replaced image is stored under the existing product id.
        assertEquals(File(app.filesDir, "storage/product_images/o1/p1.jpg"), File(Uri.parse(p["imageUrl"] as String).path!!))
        assertTrue(a.isFinishing)
        // Without a PRODUCT_ID the edit screen finishes at once.
        assertTrue(start(EditProductActivity::class.java, editIntent(null)).isFinishing)
    }

    @Test
    fun bulkVoiceTurnsASpokenListIntoEditableRowsAndSavesTheNamedOnes() {
        val a = start(BulkVoiceAddActivity::class.java)
        // Without the permission the mic only requests RECORD_AUDIO.
        a.click(R.id.btnBulkMic)
        val perm = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), perm.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Sends the grant to the activity by hand, after granting it on the shadow, so the
        // recognizer then starts.
        a.onRequestPermissionsResult(perm.requestCode, perm.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestSupport.idle()
        // Two comma-separated items become two rows.
        answer(a, speech("sugar 2 kg 45 rupees, atta 10 kg 400 rupees"))
        assertEquals(2, rows(a).size)

        rows(a)[0].findViewById<EditText>(R.id.etVoiceName).setText("Sugar fine")
        rows(a)[1].findViewById<View>(R.id.btnVoiceDelete).performClick()
        // After the delete there is one row; two clicks add rows 1 and 2. Row 1 is left without a
        // name.
        a.click(R.id.btnAddRow)
        a.click(R.id.btnAddRow)
        val added = rows(a)[2]
        added.findViewById<EditText>(R.id.etVoiceName).setText("Salt")
        added.findViewById<EditText>(R.id.etVoicePrice).setText("20")
        a.click(R.id.btnSaveAll)

        // The unnamed row is not saved. "Salt" gets the default unit "pcs".
        assertEquals(mapOf("Sugar fine" to (45.0 to "kg"), "Salt" to (20.0 to "pcs")),
            products()!!.values.associate { it["name"] to (it["price"] to it["unit"]) })
        assertTrue(a.isFinishing)
    }

    @Test
    fun aStaffSessionWritesTheProductScreensToTheResolvedShop() {
        TestSupport.signIn("staff1")
        // Signed in as staff1 but working for shop s1 through ShopSession.
        ShopSession.shopId = "s1"
        ShopSession.isStaff = true
        TestSupport.write("shops/s1/products/p1", product("Sugar"))

        val add = start(AddProductActivity::class.java)
        add.type(R.id.etProductName, "Salt"); add.type(R.id.etProductPrice, "20"); add.type(R.id.etProductQty, "5")
        add.click(R.id.btnSaveProduct)
        val edit = start(EditProductActivity::class.java, editIntent("p1"))
        edit.type(R.id.etEditProductName, "Sugar fine")
        edit.click(R.id.btnUpdateProduct)
        val bulk = start(BulkVoiceAddActivity::class.java)
        bulk.click(R.id.btnAddRow)
        rows(bulk)[0].findViewById<EditText>(R.id.etVoiceName).setText("Oil")
        bulk.click(R.id.btnSaveAll)

        // Add, edit and bulk entry all wrote to s1.
        assertEquals(setOf("Sugar fine", "Salt", "Oil"), products("s1")!!.values.map { it["name"] }.toSet())
        // Nothing was written under the signed-in user's own uid.
        assertNull(TestSupport.read("shops/staff1"))
    }
}

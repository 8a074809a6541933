/*
 * Robolectric tests for finding shops and products near the device. setUp signs in c1, writes
 * three LIVE shops due north of a fixed device position at about 5, 1 and 20 km, grants fine
 * location and sets the last known GPS fix, so distances and radius checks are predictable. The
 * tests go from Discover to the shop list and the shop page, run product searches with sorting,
 * category filters, history and a wider radius, check that a later search replaces an earlier one
 * still loading, and check that a product row rebound to a product without an image drops the
 * earlier image.
 */
package com.bralaza.app

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralaza.app.TestSupport.idle
import com.bralaza.app.TestSupport.rows
import com.bralaza.app.TestSupport.startedFrom
import com.bralaza.app.TestSupport.text
import com.bralaza.app.TestSupport.texts
import com.bralaza.app.TestSupport.write
import com.google.android.material.slider.Slider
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
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Issue 6 (part): discover, browsing the shops nearby and searching products across shops. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signIn("c1")
        // The device is at 12.97, 77.59; 0.009 degrees of latitude is about 1 km.
        fun shop(name: String, market: String, north: Double, products: Map<String, Any>) = mapOf(
            "name" to name, "market" to market, "shopStatus" to "LIVE",
            "latitude" to 12.97 + north, "longitude" to 77.59, "products" to products)
        // Products are available unless stated, so only Red Rice is hidden from searches.
        fun product(name: String, price: Double, category: String, available: Boolean = true) =
            mapOf("name" to name, "price" to price, "qty" to 5, "category" to category, "available" to available)
        // North offsets: s1 0.045° ≈ 5 km, s2 0.009° ≈ 1 km, s3 0.18° ≈ 20 km; only s1 and s2 sell
        // Hardware.
        write("shops", mapOf(
            "s1" to shop("Asha Stores", "MG Road", 0.045, mapOf(
                "p1" to product("Basmati Rice", 120.0, "Grocery"), "p2" to product("Hammer", 300.0, "Hardware"))),
            "s2" to shop("Bala Traders", "Brigade Road", 0.009, mapOf(
                "p3" to product("Rice Scoop", 40.0, "Hardware"), "p4" to product("Red Rice", 50.0, "Grocery", available = false))),
            "s3" to shop("Chandra Mart", "MG Road", 0.18, mapOf("p5" to product("Brown Rice", 90.0, "Grocery")))))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The last known fix is placed at the same point used for the shop offsets.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.97; longitude = 77.59; time = 1 })
    }

    /**
     * Idling after setup lets the activity's database reads and location lookup deliver before the
     * test looks at the views.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get().also { idle() }

    /**
     * Finds a chip by its exact label among the container's children; first throws if no child has
     * that text.
     */
    private fun chip(a: Activity, container: Int, label: String) =
        a.findViewById<ViewGroup>(container).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
            .first { (it as TextView).text.toString() == label }

    @Test
    fun discoverOpensBrowseWhichListsNearestFirstFiltersWishlistsAndOpensTheShop() {
        val discover = start(DiscoverActivity::class.java)
        discover.findViewById<View>(R.id.searchContainer).performClick()
        assertEquals(CustomerSearchActivity::class.java.name, startedFrom(discover))
        // The products card opens the same search screen as the search box.
        discover.findViewById<View>(R.id.cardBrowseProducts).performClick()
        assertEquals(CustomerSearchActivity::class.java.name, startedFrom(discover))
        discover.findViewById<View>(R.id.cardBrowseShops).performClick()
        assertEquals(BrowseShopsActivity::class.java.name, startedFrom(discover))

        val browse = start(BrowseShopsActivity::class.java)
        val list = browse.findViewById<RecyclerView>(R.id.recyclerViewShops)
        val names = { rows(list).map { it.text(R.id.tvShopName) } }
        // Shops are ordered by distance, nearest first.
        assertEquals(listOf("Bala Traders", "Asha Stores", "Chandra Mart"), names())
        assertEquals(listOf("1.0 km", "5.0 km", "20.0 km"), rows(list).map { it.text(R.id.tvDistance) })

        val search = browse.findViewById<EditText>(R.id.etShopSearch)
        // "mg road" matches the market "MG Road", so the shop search ignores case and covers the
        // market.
        search.setText("mg road")
        assertEquals(listOf("Asha Stores", "Chandra Mart"), names())
        search.setText("")
        // Hardware keeps the shops that sell a Hardware product, Bala Traders (Rice Scoop) and
        // Asha Stores (Hammer), still by distance.
        chip(browse, R.id.chipCategoryContainer, "Hardware").performClick()
        assertEquals(listOf("Bala Traders", "Asha Stores"), names())
        // With no shop matching, the empty state is shown in place of the list.
        search.setText("zzz")
        assertEquals(View.VISIBLE, browse.findViewById<View>(R.id.emptyStateLayout).visibility)
        search.setText("")

        val bala = rows(list)[0]
        // The wishlist is keyed by shop id, here s2, and the heart text changes once it is added.
        bala.findViewById<View>(R.id.tvWishlistHeart).performClick()
        assertTrue(WishlistManager.isWishlisted(app, "s2"))
        assertEquals("\u2764", bala.text(R.id.tvWishlistHeart))

        bala.performClick()
        val shop = shadowOf(browse).nextStartedActivity
        assertEquals(ShopProductsActivity::class.java.name, shop.component?.className)
        assertEquals("s2", shop.getStringExtra("SHOP_OWNER_UID"))
        assertEquals("Bala Traders", shop.getStringExtra("SHOP_NAME"))
        // The distance is computed from coordinates, so it is compared with a 0.05 km tolerance.
        assertEquals(1.0, shop.getDoubleExtra("DISTANCE", -1.0), 0.05)
    }

    @Test
    fun searchFindsAvailableProductsWithinTheRadiusSortsFiltersAndKeepsHistory() {
        val search = start(CustomerSearchActivity::class.java)
        val list = search.findViewById<RecyclerView>(R.id.recyclerViewProducts)
        val shops = { rows(list).map { it.text(R.id.tvShopName) } }
        val query = search.findViewById<EditText>(R.id.etSearch)
        val go = search.findViewById<View>(R.id.btnSearch)

        query.setText("rice")
        go.performClick()
        idle()
        // Red Rice is unavailable; Chandra Mart is 20 km away, beyond the 10 km radius.
        assertEquals(listOf("Bala Traders", "Asha Stores"), shops())
        val products = rows(list).map { row -> texts(row).filter { it.contains("Rice") } }
        assertEquals(listOf(listOf("Rice Scoop"), listOf("Basmati Rice")), products)

        search.findViewById<View>(R.id.btnSortName).performClick()
        // By name, Asha Stores comes before Bala Traders.
        assertEquals(listOf("Asha Stores", "Bala Traders"), shops())
        search.findViewById<View>(R.id.btnSortPrice).performClick()
        // By price, Bala Traders' ₹40 Rice Scoop comes before Asha Stores' ₹120 Basmati Rice.
        assertEquals(listOf("Bala Traders", "Asha Stores"), shops())
        chip(search, R.id.chipCategoryContainer, "Grocery").performClick()
        // Of the results only Basmati Rice is in Grocery, so one shop remains.
        assertEquals(listOf("Asha Stores"), shops())
        chip(search, R.id.chipCategoryContainer, "All").performClick()
        search.findViewById<View>(R.id.btnSortDistance).performClick()

        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.historyScroll).visibility)
        // One chip for the one search run: the history prefix followed by the query.
        assertEquals(listOf("\uD83D\uDD50 rice"), texts(search.findViewById(R.id.chipSearchHistoryContainer)))

        // An empty query is refused and leaves the results as they were.
        query.setText("  ")
        go.performClick()
        idle()
        assertNotNull(query.error)
        assertEquals(listOf("Bala Traders", "Asha Stores"), shops())

        // A wider radius takes in the far shop on the next search, run again from the history.
        search.findViewById<Slider>(R.id.sliderRadius).value = 25f
        // The label follows the slider at once; the new radius applies on the next search.
        assertEquals("25 km", search.window.decorView.text(R.id.tvRadiusLabel))
        chip(search, R.id.chipSearchHistoryContainer, "\uD83D\uDD50 rice").performClick()
        idle()
        // The search rerun from the history chip uses 25 km, which takes in Chandra Mart at 20 km.
        assertEquals(listOf("Bala Traders", "Asha Stores", "Chandra Mart"), shops())

        // A second search started before the first read returns shows its own results alone.
        go.performClick()
        query.setText("hammer")
        go.performClick()
        idle()
        assertEquals(listOf("Asha Stores"), shops())
        // Only Hammer appears in the row; a rice product would show that the older search's
        // results leaked in.
        assertEquals(listOf("Hammer"), texts(rows(list)[0]).filter { it == "Hammer" || it.contains("Rice") })
    }

    @Test
    fun aProductRowRecycledForAProductWithoutImageDropsTheEarlierPendingImage() {
        // A real 8×8 PNG in the app's files dir gives the first product an image path that loads.
        val img = File(app.filesDir, "p.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val adapter = SearchResultAdapter.ShopProductMiniAdapter(
            listOf(ProductResult(name = "Rice", imageUrl = img.path), ProductResult(name = "Dal"))) {}
        val holder = adapter.onCreateViewHolder(FrameLayout(start(CustomerSearchActivity::class.java)), 0)
        // The image view is given a size before binding, so the null drawable below is due to the
        // rebind and not to a view of zero size.
        val image = holder.itemView.findViewById<ImageView>(R.id.ivProductImage).apply { layout(0, 0, 100, 100) }
        adapter.onBindViewHolder(holder, 0)
        // Binding the second product to the same holder must cancel the first product's image
        // load.
        adapter.onBindViewHolder(holder, 1)
        // Waits about two seconds in total, running the main looper each time, so a background
        // load would have finished and been shown.
        repeat(20) { Thread.sleep(100); idle() }
        assertNull(image.drawable)
    }
}

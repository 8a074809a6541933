/*
 * Tests onboarding and shop editing under Robolectric. It follows a new owner from `AuthActivity`
 * sign-in through the splash and scan screens into `ShopSetupWizardActivity`, whose `ViewFlipper`
 * steps refuse bad input. It then covers `AddShopActivity` waiting for location permission,
 * `EditShopActivity` writing to `shops/<uid>`, and `MapActivity` drawing one marker per shop. The
 * tests seed data with `TestSupport.write`, drive the screens with the `click` and `type` helpers,
 * and assert on `TestSupport.read` values and on the activity each screen starts.
 */
package com.bralaza.app

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A new owner's shop setup, editing the shop, and the map of shops. */
@RunWith(RobolectricTestRunner::class)
class ShopSetupTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Clicks the view and then idles, so any writes or navigation it triggers finish before the
     * next assertion.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /**
     * Only sets the text and does not idle. Nothing is saved until a button is clicked.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun newOwnerSignsInThenTheWizardSavesTheShopAndGoesHome() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.click(R.id.btnShopOwner)
        auth.click(R.id.btnLogin)
        // The sign-in picker is started for a result. The test returns `accountResult("own1")` as
        // `RESULT_OK`, as the chooser would, and expects the wizard to open for the new owner.
        val pick = shadowOf(auth).nextStartedActivityForResult
        shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, TestSupport.accountResult("own1"))
        TestSupport.idle()
        assertEquals(ShopSetupWizardActivity::class.java.name, TestSupport.startedFrom(auth))

        // Left unsaved, the wizard is reached again on the next start through the scan screen.
        val app = RuntimeEnvironment.getApplication()
        // Marking onboarding as done makes the splash screen route to the scan screen.
        // `idleFor(4)` lets the splash's wait elapse before the started activity is checked.
        app.getSharedPreferences("BralaZaPrefs", Context.MODE_PRIVATE).edit().putBoolean("ONBOARDING_DONE", true).commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.idleFor(4)
        assertEquals(StaffScanActivity::class.java.name, TestSupport.startedFrom(splash))
        val scan = Robolectric.buildActivity(StaffScanActivity::class.java).setup().get()
        scan.click(R.id.btnSetupOwnShop)
        assertEquals(ShopSetupWizardActivity::class.java.name, TestSupport.startedFrom(scan))

        // The permission is granted and a last known GPS fix is set before the wizard is built, so
        // the wizard can read 12.97 / 77.59 and save that latitude.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.97; longitude = 77.59; time = 1 })
        val wizard = Robolectric.buildActivity(ShopSetupWizardActivity::class.java).setup().get()
        val flipper = wizard.findViewById<ViewFlipper>(R.id.wizardFlipper)

        // An empty name and market are refused.
        wizard.click(R.id.btnWizardNext1)
        // `displayedChild` still 0 means the empty name and market kept the flipper on step one,
        // and the name field shows an error.
        assertEquals(0, flipper.displayedChild)
        assertNotNull(wizard.findViewById<EditText>(R.id.etWizardShopName).error)
        wizard.type(R.id.etWizardShopName, "Asha Stores")
        wizard.type(R.id.etWizardMarket, "MG Road")
        wizard.click(R.id.btnWizardNext1)
        assertEquals(1, flipper.displayedChild)

        // A phone that is not ten digits is refused; the opening time comes from the time picker.
        wizard.type(R.id.etWizardPhone, "98765")
        wizard.click(R.id.btnWizardSkipStep2)
        assertEquals(1, flipper.displayedChild)
        wizard.type(R.id.etWizardPhone, "9876543210")
        wizard.click(R.id.etWizardOpenTime)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // 19:05 picked in the `TimePickerDialog` is stored as "7:05 PM", in 12-hour form.
            updateTime(19, 5)
            getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        }
        wizard.click(R.id.btnWizardSkipStep2)
        assertEquals(2, flipper.displayedChild)
        assertTrue(wizard.findViewById<View>(R.id.btnWizardFinish).isEnabled)

        // Finish saves the shop under the signed-in uid `own1`, sets the stored role to "owner"
        // and moves to child 3, the success step that shows the shop name.
        wizard.click(R.id.btnWizardFinish)
        val shop = TestSupport.read("shops/own1") as Map<*, *>
        assertEquals("Asha Stores", shop["name"])
        assertEquals("MG Road", shop["market"])
        assertEquals("9876543210", shop["phone"])
        assertEquals("7:05 PM", shop["openTime"])
        assertEquals(12.97, shop["latitude"])
        assertEquals("owner", wizard.getSharedPreferences("BralaZaPrefs", Context.MODE_PRIVATE).getString("USER_ROLE", null))
        assertEquals(3, flipper.displayedChild)
        assertEquals("Asha Stores", wizard.findViewById<TextView>(R.id.tvWizardSuccessShopName).text.toString())

        wizard.click(R.id.btnWizardGoHome)
        assertEquals(ShopOwnerHomeActivity::class.java.name, TestSupport.startedFrom(wizard))
    }

    @Test
    fun addShopStartsLocationOnceThePermissionIsGranted() {
        TestSupport.signIn("own1")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.97; longitude = 77.59; time = 1 })
        val add = Robolectric.buildActivity(AddShopActivity::class.java).setup().get()
        // Save starts disabled. The request code of the permission request the activity made is
        // passed back with a granted result, and once the location arrives, Save becomes enabled.
        assertFalse(add.findViewById<View>(R.id.btnSaveShop).isEnabled)
        val perm = shadowOf(add).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        add.onRequestPermissionsResult(perm.requestCode, perm.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        TestSupport.idle()
        assertTrue(add.findViewById<View>(R.id.btnSaveShop).isEnabled)
    }

    @Test
    fun closingTheShopCancelsItsActiveReservationsAndRestoresStock() {
        TestSupport.signIn("own1")
        // The product has 3 in stock, and the pending order holds 2 of it in both request copies.
        TestSupport.write("shops/own1", mapOf("name" to "Asha", "isOpen" to true, "products" to mapOf("p1" to mapOf("qty" to 3))))
        val order = mapOf("status" to "PENDING", "customerUid" to "c1", "items" to listOf(mapOf("productId" to "p1", "qty" to 2)))
        TestSupport.write("requests_by_owner/own1/r1", order)
        TestSupport.write("requests_by_customer/c1/r1", order)
        val edit = Robolectric.buildActivity(EditShopActivity::class.java).setup().get()
        TestSupport.idle()

        // Switching the shop closed asks for confirmation. Confirming it cancels both copies of
        // the order, sets `isOpen` to false and returns the held stock: 3 + 2 = 5.
        edit.click(R.id.switchIsOpen)
        TestSupport.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(listOf(false, "CANCELLED", "CANCELLED", 5L), listOf(TestSupport.read("shops/own1/isOpen"),
            TestSupport.read("requests_by_owner/own1/r1/status"), TestSupport.read("requests_by_customer/c1/r1/status"),
            TestSupport.read("shops/own1/products/p1/qty")))
    }

    @Test
    fun editShopSavesTheFormAndTheSwitchAndHoldAtOnce() {
        TestSupport.signIn("own1")
        // `holdDurationMinutes` 120 must show in the dropdown as "2 hours".
        TestSupport.write("shops/own1", mapOf("name" to "Old", "market" to "Old market",
            "isOpen" to true, "holdDurationMinutes" to 120, "products" to mapOf("p1" to mapOf("qty" to 3))))
        val edit = Robolectric.buildActivity(EditShopActivity::class.java).setup().get()
        TestSupport.idle()
        assertEquals("Old", edit.findViewById<EditText>(R.id.etEditShopName).text.toString())
        assertEquals("2 hours", edit.findViewById<AutoCompleteTextView>(R.id.spinnerHoldDuration).text.toString())

        // The switch and the hold dropdown save as soon as they change, without the update button.
        // Choosing "6 hours" stores 360 minutes.
        edit.click(R.id.switchIsOpen)
        assertEquals(false, TestSupport.read("shops/own1/isOpen"))
        edit.findViewById<AutoCompleteTextView>(R.id.spinnerHoldDuration).setText("6 hours", false)
        TestSupport.idle()
        assertEquals(360L, TestSupport.read("shops/own1/holdDurationMinutes"))

        edit.click(R.id.btnEditLocation)
        assertEquals(MapActivity::class.java.name, TestSupport.startedFrom(edit))

        // A bad phone keeps the stored shop as it was.
        edit.type(R.id.etEditShopName, "New name")
        edit.type(R.id.etPhone, "12345")
        edit.click(R.id.btnUpdateShopDetails)
        assertEquals("Old", TestSupport.read("shops/own1/name"))

        edit.type(R.id.etPhone, "9876543210")
        edit.type(R.id.etEditMarket, "New market")
        edit.type(R.id.etOpenTime, "9:00 AM")
        edit.type(R.id.etCloseTime, "8:30 PM")
        edit.type(R.id.etAnnouncement, "Closed on Sunday")
        edit.click(R.id.btnUpdateShopDetails)
        val shop = TestSupport.read("shops/own1") as Map<*, *>
        // `isOpen` is still false from the earlier switch. The form save writes its seven keys,
        // the products map is kept, and the activity finishes.
        assertEquals(listOf("New name", "New market", "9876543210", "9:00 AM", "8:30 PM", "Closed on Sunday", false),
            listOf("name", "market", "phone", "openTime", "closeTime", "announcement", "isOpen").map { shop[it] })
        // Only the form's keys are replaced; the products stay.
        assertNotNull(shop["products"])
        assertTrue(edit.isFinishing)
    }

    @Test
    fun mapShowsAMarkerPerShopWithItsOpenState() {
        // s1 stores its name under "name" and s2 under "shopName", and both must appear as marker
        // titles. s2 has no `isOpen` and must show "Open", while `isOpen = false` shows "Closed".
        TestSupport.write("shops", mapOf(
            "s1" to mapOf("name" to "Asha Stores", "latitude" to 12.97, "longitude" to 77.59, "isOpen" to false),
            "s2" to mapOf("shopName" to "Ravi Mart", "latitude" to 12.98, "longitude" to 77.6)))
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        TestSupport.idle()
        val markers = map.findViewById<MapView>(R.id.map).overlays.filterIsInstance<Marker>()
        assertEquals(mapOf("Asha Stores" to "Closed", "Ravi Mart" to "Open"),
            markers.associate { it.title to it.snippet })
        assertEquals(12.97, markers.first { it.title == "Asha Stores" }.position.latitude, 1e-9)
    }
}

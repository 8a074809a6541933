/*
 * Tests the owner's staff invite QR code and the staff member's scan that links them to the
 * owner's shop. `qrText` decodes the bitmap that `StaffQrActivity` actually shows using ZXing, so
 * the code it encodes can be looked up in `staff_invites/<code>`. `scan` passes text to the camera
 * preview as if it had been read, so `StaffScanActivity` can be tested without a camera. After a
 * successful scan, the tests check that the staff member is routed to the owner home and that the
 * session restored at startup keeps them acting as staff for that shop.
 */
package com.bralaza.app

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import camera.ScanPreviewView
import com.bralaza.app.TestSupport.read
import com.bralaza.app.TestSupport.startedFrom
import com.bralaza.app.TestSupport.text
import com.bralaza.app.TestSupport.write
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Issue 12: the owner's staff QR code and the staff member's scan that links them to the shop. */
@RunWith(RobolectricTestRunner::class)
class StaffTest {

    @Before
    fun setUp() = TestSupport.reset()

    /** Decodes the QR image the screen shows, as a scanner would. */
    private fun qrText(qr: Activity): String {
        // The drawable is assumed to be a `BitmapDrawable`. Its ARGB pixels are copied row by row
        // (stride = width) into a luminance source, binarized and decoded as a QR code. `decode`
        // throws if no code is found, which fails the test.
        val bitmap = (qr.findViewById<ImageView>(R.id.imgQrCode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /**
     * Reads one invite record as a string-keyed map so its fields can be indexed directly.
     */
    @Suppress("UNCHECKED_CAST")
    private fun invite(code: String) = read("staff_invites/$code") as Map<String, Any?>

    /** The owner's QR screen, opened from the owner home's staff button. */
    private fun ownerQr(): Activity {
        // The owner is signed in and given a shop name, then the QR screen is reached from the
        // home screen's staff button. The QR activity is built only after asserting that the
        // button started it.
        TestSupport.signIn("own1")
        write("shops/own1", mapOf("name" to "Asha Stores"))
        val home = Robolectric.buildActivity(ShopOwnerHomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.btnAddStaff).performClick()
        assertEquals(StaffQrActivity::class.java.name, startedFrom(home))
        return Robolectric.buildActivity(StaffQrActivity::class.java).setup().get().also { TestSupport.idle() }
    }

    private fun startApp(): String? {
        // Builds the splash screen, lets its wait pass and returns the class name of the activity
        // it started, or null if it started none.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.idleFor(4)
        return startedFrom(splash)
    }

    private fun scan(screen: Activity, text: String) {
        // Hands the text to `ScanPreviewView.deliver` as a camera reading, then idles so the
        // invite lookup and any navigation finish.
        screen.findViewById<ScanPreviewView>(R.id.cameraPreview).deliver(text)
        TestSupport.idle()
    }

    @Test
    fun qrShowsTheStoredCodeWithItsExpiryAndRefreshWritesANewOne() {
        val qr = ownerQr()
        assertEquals("Asha Stores", qr.text(R.id.tvQrShopName))
        val code = qrText(qr)
        val stored = invite(code)
        // The invite points at `own1` as both shop and owner and starts unused. Its expiry must be
        // more than 9 minutes away.
        assertEquals(listOf("own1", "own1", false), listOf(stored["shopId"], stored["ownerUid"], stored["used"]))
        val expiresAt = stored["expiresAt"] as Long
        assertTrue(expiresAt > System.currentTimeMillis() + 9 * 60 * 1000L)
        // The expected label formats `expiresAt` with "hh:mm a" in the default locale, so it
        // matches the screen only if the screen uses the same pattern.
        val time = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(expiresAt))
        assertEquals(qr.getString(R.string.staff_qr_valid_until, time), qr.text(R.id.tvQrExpiry))

        // Refresh must show a different code that is also stored for `own1`.
        qr.findViewById<View>(R.id.btnRefreshQr).performClick()
        TestSupport.idle()
        val next = qrText(qr)
        assertNotEquals(code, next)
        assertEquals("own1", invite(next)["shopId"])
    }

    private fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    @Test
    fun staffSignedInAsOwnerScansFromTheWizardAndWorksInTheOwnersShop() {
        val qr = ownerQr()
        val code = qrText(qr)

        // Sign-in as an owner opens the wizard; its first step leads a staff member to the scan screen.
        TestSupport.signIn("staff1")
        // The session is cleared and the stored role is set to "owner", so the staff member starts
        // from the owner wizard. Its first step offers the scan button.
        ShopSession.clear()
        RuntimeEnvironment.getApplication().getSharedPreferences("BralaZaPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("ONBOARDING_DONE", true).putString("USER_ROLE", "owner").commit()
        val wizard = Robolectric.buildActivity(ShopSetupWizardActivity::class.java).setup().get()
        click(wizard, R.id.btnStaffScanQr)
        assertEquals(StaffScanActivity::class.java.name, startedFrom(wizard))

        val screen = Robolectric.buildActivity(StaffScanActivity::class.java).setup().get()
        scan(screen, code)
        // A valid scan links `staff1` to `own1` and marks the invite used. The owner's QR screen,
        // still open, switches to the used message. The scan screen then opens the owner home and
        // finishes.
        assertEquals("own1", read("staff_links/staff1/shopId"))
        assertEquals(true, invite(code)["used"])
        assertEquals(qr.getString(R.string.staff_qr_used), qr.text(R.id.tvQrExpiry))
        assertEquals(ShopOwnerHomeActivity::class.java.name, startedFrom(screen))
        assertTrue(screen.isFinishing)
        val home = Robolectric.buildActivity(ShopOwnerHomeActivity::class.java).setup().get()
        TestSupport.idle()
        assertEquals("Asha Stores", home.text(R.id.tvShopName))

        // Editing the shop reads and writes the owner's shop.
        val edit = Robolectric.buildActivity(EditShopActivity::class.java).setup().get()
        TestSupport.idle()
        assertEquals("Asha Stores", edit.text(R.id.etEditShopName))
        edit.findViewById<EditText>(R.id.etEditMarket).setText("MG Road")
        edit.findViewById<EditText>(R.id.etPhone).setText("9876543210")
        click(edit, R.id.btnUpdateShopDetails)
        assertEquals("9876543210", read("shops/own1/phone"))
        assertNull(read("shops/staff1"))

        // A language change brings staff back to the owner home; the profile does not call them a customer.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(settings, R.id.rowLanguage)
        // Picks item 1 in the language dialog. After the change, the staff member is sent to the
        // owner home.
        TestSupport.alert().listView.performItemClick(null, 1, 1)
        TestSupport.idle()
        assertEquals(ShopOwnerHomeActivity::class.java.name, startedFrom(settings))
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals(profile.getString(R.string.role_display_owner), profile.text(R.id.tvProfileRole))

        // With the session cleared again, startup must rebuild it from the stored link: shop
        // `own1` with `isStaff` set.
        ShopSession.clear()
        assertEquals(ShopOwnerHomeActivity::class.java.name, startApp())
        assertEquals("own1", ShopSession.shopId)
        assertTrue(ShopSession.isStaff)
    }

    @Test
    fun unknownExpiredAndUsedCodesAreRefused() {
        TestSupport.signIn("staff1")
        val now = System.currentTimeMillis()
        // One invite expired 1000 ms ago and one is valid for another minute but already used.
        // "NOSUCHCD" has no record at all.
        write("staff_invites/OLDCODE1", mapOf("shopId" to "own1", "expiresAt" to now - 1000, "used" to false))
        write("staff_invites/USEDCODE", mapOf("shopId" to "own1", "expiresAt" to now + 60_000, "used" to true))
        val screen = Robolectric.buildActivity(StaffScanActivity::class.java).setup().get()
        // `mapOf` keeps insertion order, so the four scans run in turn on the same screen, each
        // checking its own status message. A URL is not treated as a code and is refused as
        // invalid.
        mapOf(
            "NOSUCHCD" to R.string.staff_scan_invalid,
            "https://example.com/x?y" to R.string.staff_scan_invalid,
            "OLDCODE1" to R.string.staff_scan_expired,
            "USEDCODE" to R.string.staff_scan_used,
        ).forEach { (text, message) ->
            scan(screen, text)
            assertEquals(text, screen.getString(message), screen.text(R.id.tvScanStatus))
        }
        // After every refusal there is no staff link, the screen stays open and no activity was
        // started.
        assertNull(read("staff_links/staff1"))
        assertFalse(screen.isFinishing)
        assertNull(startedFrom(screen))
    }
}

/*
 * Robolectric tests for choosing a role at sign-in, saving the profile, the settings switches and
 * language, signing out and the about screen. Each test starts from TestSupport.reset() and a
 * forced light night mode, then builds real activities, clicks their views and checks the database
 * paths through TestSupport.read, the "BralaZaPrefs" preferences and the activities each screen
 * starts. signInThroughAuth is shared by the sign-in tests: it picks a role, answers the sign-in
 * request with a given result and returns the AuthActivity, so a test can inspect what that
 * activity then started.
 */
package com.bralaza.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.bralaza.app.TestSupport.alert
import com.bralaza.app.TestSupport.idle
import com.bralaza.app.TestSupport.texts
import com.bralaza.app.TestSupport.read
import com.bralaza.app.TestSupport.startedFrom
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

/** Issue 4: sign-in with a role, profile, settings and about. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        // Night mode is held process-wide by AppCompatDelegate, so it is set here; otherwise the
        // dark mode switch could start checked or inherit another test's mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * The same preferences file the app's screens use for USER_ROLE, DARK_MODE and NOTIF_ENABLED.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("BralaZaPrefs", Context.MODE_PRIVATE)

    /** Opens AuthActivity, picks [role], taps sign-in and answers the sign-in intent. */
    private fun signInThroughAuth(role: Int, resultCode: Int, data: Intent?): AuthActivity {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        auth.findViewById<View>(role).performClick()
        auth.findViewById<View>(R.id.btnLogin).performClick()
        idle()
        // The sign-in request goes out with request code 1001; its intent is passed back unchanged
        // to receiveResult below.
        val picker = shadowOf(auth).nextStartedActivityForResult
        assertEquals(1001, picker.requestCode)
        // The same request also sits in the plain started-activity queue; taking it off here lets
        // startedFrom see only the screen opened after the result.
        shadowOf(auth).nextStartedActivity
        shadowOf(auth).receiveResult(picker.intent, resultCode, data)
        idle()
        return auth
    }

    @Test
    fun customerSignInSavesTheRoleOpensHomeAndTheNextStartGoesThere() {
        // The uid given to accountResult becomes the signed-in user, which is why the role is read
        // at users/c1/role.
        val auth = signInThroughAuth(R.id.btnCustomer, Activity.RESULT_OK, TestSupport.accountResult("c1"))
        assertEquals("customer", read("users/c1/role"))
        assertEquals("customer", prefs().getString("USER_ROLE", null))
        assertEquals(CustomerHomeActivity::class.java.name, startedFrom(auth))
        assertTrue(auth.isFinishing)

        // commit() writes at once, so the splash screen built next already sees onboarding as done
        // and routes by the saved role.
        prefs().edit().putBoolean("ONBOARDING_DONE", true).commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs the splash screen's delayed routing before checking what it opened.
        TestSupport.idleFor(4)
        assertEquals(CustomerHomeActivity::class.java.name, startedFrom(splash))
    }

    @Test
    fun ownerSignInOpensShopSetupWithoutAShopAndOwnerHomeWithOne() {
        val first = signInThroughAuth(R.id.btnShopOwner, Activity.RESULT_OK, TestSupport.accountResult("o1"))
        assertEquals("owner", read("users/o1/role"))
        assertEquals("owner", prefs().getString("USER_ROLE", null))
        // No shops/o1 node exists yet, so an owner is sent to the setup wizard.
        assertEquals(ShopSetupWizardActivity::class.java.name, startedFrom(first))

        // The shop node is keyed by the owner's uid; once it exists the same sign-in goes to the
        // owner home.
        TestSupport.write("shops/o1", mapOf("name" to "Corner"))
        val again = signInThroughAuth(R.id.btnShopOwner, Activity.RESULT_OK, TestSupport.accountResult("o1"))
        assertEquals(ShopOwnerHomeActivity::class.java.name, startedFrom(again))
    }

    @Test
    fun cancelledSignInStaysQuietlyAndAFailedOneShowsTheError() {
        // A cancelled result starts nothing, keeps AuthActivity open, signs no one in and shows no
        // message.
        val cancelled = signInThroughAuth(R.id.btnCustomer, Activity.RESULT_CANCELED, null)
        assertNull(startedFrom(cancelled))
        assertFalse(cancelled.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(texts(cancelled.window.decorView).any { it.startsWith("Sign-in") })

        // An OK result whose idToken cannot be used fails: nothing is written under users and the
        // error text is shown.
        val failed = signInThroughAuth(R.id.btnCustomer, Activity.RESULT_OK, Intent().putExtra("idToken", "not-a-token"))
        assertNull(startedFrom(failed))
        assertNull(read("users"))
        assertTrue(texts(failed.window.decorView).any { it.startsWith("Sign-in failed:") })
    }

    @Test
    fun savingTheProfileWritesItAndABadPhoneIsRefused() {
        TestSupport.signIn("c1", "Asha")
        TestSupport.write("users/c1/profile", mapOf("displayName" to "Asha K", "phone" to "", "address" to "Old St"))
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        idle()
        assertEquals("Asha K", profile.findViewById<TextView>(R.id.etDisplayName).text.toString())

        profile.findViewById<TextView>(R.id.etAddress).text = "12 Market Rd"
        // A phone number with a space is refused; the address still reading "Old St" below shows
        // nothing of the form was saved.
        profile.findViewById<TextView>(R.id.etPhone).text = "98765 43210"
        profile.findViewById<View>(R.id.btnSaveProfile).performClick()
        idle()
        assertEquals("Old St", read("users/c1/profile/address"))

        // Ten digits pass, and the whole profile map is written with the new address and the name
        // loaded earlier.
        profile.findViewById<TextView>(R.id.etPhone).text = "9876543210"
        profile.findViewById<View>(R.id.btnSaveProfile).performClick()
        idle()
        assertEquals(mapOf("displayName" to "Asha K", "phone" to "9876543210", "address" to "12 Market Rd"),
            read("users/c1/profile"))
        // The save button is enabled again once the write completes.
        assertTrue(profile.findViewById<View>(R.id.btnSaveProfile).isEnabled)
    }

    @Test
    fun darkModeToggleChangesTheNightMode() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val switch = settings.findViewById<SwitchCompat>(R.id.switchDarkMode)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(prefs().getBoolean("DARK_MODE", false))
        // The next start applies the saved choice before any screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        (settings.application as BralaZaApp).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Put back the process-wide mode so later tests are not run in dark mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun choosingHindiRecreatesTheProfileInHindi() {
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val before = controller.get()
        before.findViewById<View>(R.id.rowLangHindi).performClick()
        idle()
        // The controller now holds the recreated activity, so the identity check shows a new
        // instance was made.
        val after = controller.get()
        assertTrue(after !== before)
        assertEquals("hi", after.resources.configuration.locales[0].language)
        assertEquals(View.VISIBLE, after.findViewById<View>(R.id.tvCheckHi).visibility)
        // The save button's label comes from the Hindi resources, proving the new locale reached
        // the layout.
        assertEquals("सेव करें", after.findViewById<TextView>(R.id.btnSaveProfile).text.toString())
        assertEquals("hi", LocaleHelper.getLanguage(after))
    }

    @Test
    fun languageChosenInSettingsRestartsTheHomeScreen() {
        // The saved role decides which home screen is restarted after the language changes.
        prefs().edit().putString("USER_ROLE", "owner").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rowLanguage).performClick()
        idle()
        // Position 1 of the language list is the entry that sets "hi", as the assertions below
        // show.
        alert().listView.performItemClick(null, 1, 1)
        idle()
        assertEquals("hi", LocaleHelper.getLanguage(settings))
        val home = shadowOf(settings).nextStartedActivity
        assertEquals(ShopOwnerHomeActivity::class.java.name, home.component?.className)
        // FLAG_ACTIVITY_CLEAR_TASK drops the screens already built in the old language.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun notificationsSwitchAsksForThePermissionAndFollowsTheAnswer() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val switch = settings.findViewById<SwitchCompat>(R.id.switchNotifications)
        assertTrue(switch.isChecked)
        // Turning the switch off needs no permission and stores false at once.
        switch.performClick()
        assertFalse(prefs().getBoolean("NOTIF_ENABLED", true))

        // Turning it on asks for POST_NOTIFICATIONS; with the request denied the switch goes back
        // off and the stored flag stays false.
        switch.performClick()
        val asked = shadowOf(settings).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertFalse(switch.isChecked)
        assertFalse(prefs().getBoolean("NOTIF_ENABLED", true))
    }

    @Test
    fun signingOutInSettingsReturnsToSignIn() {
        TestSupport.signIn("c1")
        ShopSession.shopId = "own1" // a staff member's shop, which the next account must not get
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.rowAbout).performClick()
        assertEquals(AboutActivity::class.java.name, startedFrom(settings))

        settings.findViewById<View>(R.id.rowSignOut).performClick()
        idle()
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing out empties ShopSession.shopId so the next account starts with no shop.
        assertEquals("", ShopSession.shopId)
        val auth = shadowOf(settings).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, auth.component?.className)
        // The sign-in screen is opened on a cleared task, so back cannot return to the signed-out
        // screens.
        assertTrue(auth.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun aboutShowsTheVersion() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 1.0 (1)", about.findViewById<TextView>(R.id.tvVersion).text.toString())
    }
}

/*
 * Checks where the splash routes a user and how onboarding records that it is done, by driving
 * activities under Robolectric. Each test starts from TestSupport.reset(), so the in-memory
 * database, sign-in and shop session are empty. start() builds the splash, advances the main
 * looper and reads which activity it started. The "BralaZaPrefs" preferences hold ONBOARDING_DONE
 * and USER_ROLE, which tests write with commit() so the splash reads them at once.
 */
package com.bralaza.app

import android.content.Context
import android.view.View
import com.bralaza.app.TestSupport.startedFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 4: the splash's routing and onboarding. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {

    @Before
    fun setUp() = TestSupport.reset()

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("BralaZaPrefs", Context.MODE_PRIVATE)

    /** Starts the app at the splash and returns the screen it routes to. */
    private fun start(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advancing four seconds of looper time lets delayed routing work run before the started
        // activity is read.
        TestSupport.idleFor(4)
        return startedFrom(splash)
    }

    private fun onboarding() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

    @Test
    fun firstStartShowsOnboarding() {
        assertEquals(OnboardingActivity::class.java.name, start())
    }

    @Test
    fun finishingOnboardingShowsSignInAndTheNextStartSkipsIt() {
        val pages = onboarding()
        // Three Next clicks must leave ONBOARDING_DONE unset and the fourth must set it, so this
        // fixes how many pages the flow steps through.
        repeat(3) { pages.findViewById<View>(R.id.btnNext).performClick() }
        assertFalse(prefs().getBoolean("ONBOARDING_DONE", false))
        pages.findViewById<View>(R.id.btnNext).performClick()
        assertTrue(prefs().getBoolean("ONBOARDING_DONE", false))
        assertEquals(AuthActivity::class.java.name, startedFrom(pages))
        // The flag persists across activities, so a fresh splash with no signed-in user now goes
        // straight to sign-in.
        assertEquals(AuthActivity::class.java.name, start())
    }

    @Test
    fun skippingOnboardingShowsSignIn() {
        val pages = onboarding()
        pages.findViewById<View>(R.id.btnSkip).performClick()
        assertTrue(prefs().getBoolean("ONBOARDING_DONE", false))
        assertEquals(AuthActivity::class.java.name, startedFrom(pages))
    }

    @Test
    fun signedInUsersAreRoutedByRoleAndShop() {
        prefs().edit().putBoolean("ONBOARDING_DONE", true).commit()
        TestSupport.signIn("u1")
        // Being signed in is not enough; without a saved USER_ROLE the splash still sends the user
        // to AuthActivity.
        assertEquals("no saved role", AuthActivity::class.java.name, start())

        prefs().edit().putString("USER_ROLE", "owner").commit()
        // A staff link for u1 makes the owner route use the linked shop and mark the session as
        // staff.
        TestSupport.write("staff_links/u1", mapOf("shopId" to "shopA"))
        assertEquals(ShopOwnerHomeActivity::class.java.name, start())
        assertEquals("shopA", ShopSession.shopId)
        assertTrue(ShopSession.isStaff)

        // Writing null removes the link, so routing falls back to the user's own shops entry,
        // giving shopId "u1" and not staff.
        TestSupport.write("staff_links/u1", null)
        TestSupport.write("shops/u1", mapOf("name" to "Corner"))
        assertEquals(ShopOwnerHomeActivity::class.java.name, start())
        assertEquals("u1", ShopSession.shopId)
        assertFalse(ShopSession.isStaff)

        // With neither a link nor a shop, an owner is sent to StaffScanActivity.
        TestSupport.write("shops/u1", null)
        assertEquals(StaffScanActivity::class.java.name, start())
    }
}

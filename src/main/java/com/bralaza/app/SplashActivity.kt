package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class SplashActivity : AppCompatActivity() {

    // Holds the native splash on screen until we're ready to fade into the app.
    private var keepSplash = true

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so this screen uses the locale chosen in the app rather than the
        // system one.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Core SplashScreen: native implementation on API 31+, compat one below.
        val splash = installSplashScreen()
        // Keep the native Android 12+ splash visible until our branded intro is ready.
        super.onCreate(savedInstanceState)
        // The condition is read on every frame; it turns false as soon as the layout below is set,
        // so the system splash hands over to this activity's own animated intro.
        splash.setKeepOnScreenCondition {
            keepSplash
        }

        setContentView(R.layout.activity_splash)

        val logo = findViewById<ImageView>(R.id.imgLogo)
        val slogan = findViewById<TextView>(R.id.tvSlogan)

        // Start hidden for animation
        logo.alpha = 0f
        // Half scale plus zero alpha is the starting pose the logo animation grows back from.
        logo.scaleX = 0.5f
        logo.scaleY = 0.5f
        slogan.alpha = 0f

        // Switch from native splash to our animated version
        keepSplash = false

        // Logo: fade + scale in over 1 second
        logo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(1000)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // Slogan: fade in, then navigate
                slogan.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .start()

                // Route to the correct screen after another 1.5 seconds
                logo.postDelayed({ routeToNextScreen() }, 1500)
            }
            .start()
    }

    // ─── Role-based routing ────────────────────────────────────────────────────
    private fun routeToNextScreen() {
        // Same preferences file the worker reads for the last dashboard visit.
        val prefs = getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)

        // 1. Onboarding not done → show onboarding
        if (!prefs.getBoolean("ONBOARDING_DONE", false)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        // 2. Not logged in → Auth screen
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
            // Called after startActivity so the fade replaces the default activity transition.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            return
        }

        // 3. Logged in — route by saved role
        val savedRole = prefs.getString("USER_ROLE", null)
        // Only "owner" and "staff" go through the remote lookup; a null role (never saved) falls
        // to the else branch like any unknown value.
        when (savedRole) {
            "owner", "staff" -> {
                // Resolve shopId from Firebase based on UID
                // If UID exists in staff_links → staff
                // Otherwise → owner of Firebase "shops"
                val uid = user.uid
                val db  = FirebaseDatabase.getInstance()

                // guard so only one navigation fires even if both listeners time-out + respond
                var navigated = false
                // Three callbacks can reach here (timeout, staff lookup, shop lookup); the flag
                // makes the first one win so the next screen is started once and this activity
                // finished once.
                fun navigateTo(destination: Class<*>) {
                    if (navigated) return
                    navigated = true
                    startActivity(Intent(this, destination))
                    finish()
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }

                // 5-second fallback: if Firebase never responds, go to owner home
                Handler(mainLooper).postDelayed({
                    if (!navigated) {
                        ShopSession.shopId  = uid
                        ShopSession.isStaff = false
                        navigateTo(ShopOwnerHomeActivity::class.java)
                    }
                }, 5000L)

                // The staff lookup runs first because a staff account has its own uid and no
                // "shops" entry; checking shops first would send staff to the scan screen.
                db.getReference("staff_links").child(uid).get()
                    .addOnSuccessListener { staffSnap ->
                        if (staffSnap.exists()) {
                            // Registered staff
                            val shopId = staffSnap.child("shopId").getValue(String::class.java) ?: ""
                            ShopSession.shopId  = shopId
                            ShopSession.isStaff = true
                            navigateTo(ShopOwnerHomeActivity::class.java)
                        } else {
                            // Owner — check shops collection
                            db.getReference("shops").child(uid).get()
                                .addOnSuccessListener { shopSnap ->
                                    if (shopSnap.exists()) {
                                        ShopSession.shopId  = uid
                                        ShopSession.isStaff = false
                                        navigateTo(ShopOwnerHomeActivity::class.java)
                                    } else {
                                        // Only a signed-in owner/staff with neither a staff link
                                        // nor a shop of their own reaches the scan screen.
                                        navigateTo(StaffScanActivity::class.java)
                                    }
                                }
                                .addOnFailureListener {
                                    // Any read failure is treated as an owner whose shopId is
                                    // their own uid, the same as the timeout path.
                                    ShopSession.shopId  = uid
                                    ShopSession.isStaff = false
                                    navigateTo(ShopOwnerHomeActivity::class.java)
                                }
                        }
                    }
                    .addOnFailureListener {
                        ShopSession.shopId  = uid
                        ShopSession.isStaff = false
                        navigateTo(ShopOwnerHomeActivity::class.java)
                    }
                // Navigation for this branch happens later in the callbacks, so nothing below must
                // run now.
                return
            }
            "customer" -> {
                startActivity(Intent(this, CustomerHomeActivity::class.java))
                finish()
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                return
            }
            else -> {
                // Missing or unknown role → Auth screen
                startActivity(Intent(this, AuthActivity::class.java))
                finish()
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                return
            }
        }
    }
}

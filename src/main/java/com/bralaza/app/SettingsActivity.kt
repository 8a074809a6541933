/*
 * Shows a settings screen whose switches and rows read and write the shared "BralaZaPrefs" store.
 * Theme changes take effect at once, while a language change relaunches the home screen in a fresh
 * task. onCreate must bind the four lateinit views before any setup call, because the setup
 * methods and the permission callback all touch them. The notification switch and the permission
 * launcher both write NOTIF_ENABLED: the switch hands off to the launcher when the grant is
 * missing, and the launcher's callback stores the outcome.
 */
package com.bralaza.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth

// ─────────────────────────────────────────
// SettingsActivity
//
// Settings are local-only (SharedPreferences "BralaZaPrefs"):
//   DARK_MODE      : Boolean  — dark / light theme
//   NOTIF_ENABLED  : Boolean  — notifications toggle
//   USER_ROLE      : String   — "customer" | "owner"  (home screen after a language change)
//   language       : via LocaleHelper ("en" | "hi")
//
// onCreate
//   └─ findViewById → toggle switches, language label, version label
//   └─ setupBack / setupDarkMode / setupLanguage / setupNotifications
//      setupAbout / setupVersion / setupSignOut
//
// btnBack → finish()
//
// switchDarkMode → saves prefs + AppCompatDelegate.setDefaultNightMode
//
// switchNotifications → asks POST_NOTIFICATIONS on API 33+, saves prefs
//
// rowLanguage → onLanguageRowClicked()
//   ├─ AlertDialog with radio options: English / Hindi
//   └─ LocaleHelper.setLocale(this, langCode)
//       └─ startActivity(home screen) with a cleared task  (full restart to reload res)
//
// rowAbout → startActivity(AboutActivity)
//
// rowSignOut → showSignOutDialog()
//   └─ FirebaseAuth.signOut()
//   └─ GoogleSignIn.getClient(this, gso).signOut()
//   └─ startActivity(AuthActivity) with a cleared task + finish
// ─────────────────────────────────────────

class SettingsActivity : AppCompatActivity() {

    private lateinit var switchDarkMode: com.google.android.material.materialswitch.MaterialSwitch
    private lateinit var switchNotifications: com.google.android.material.materialswitch.MaterialSwitch
    private lateinit var tvCurrentLang: TextView
    private lateinit var tvVersion: TextView
    /**
     * Registered as a property initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. The callback stores the grant result, not the
     * user's tap, so a denial leaves NOTIF_ENABLED false even though the user switched it on.
     */
    private val notifPermLauncher = registerForActivityResult(
        RequestPermission()
    ) { granted ->
        switchNotifications.isChecked = granted
        getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
            .edit().putBoolean("NOTIF_ENABLED", granted).apply()
        SnackUtils.info(
            findViewById(android.R.id.content),
            getString(if (granted) R.string.settings_notifications_enabled else R.string.settings_notifications_disabled)
        )
    }

    /**
     * Wraps the base context before any resource lookup, so every string and layout on this screen
     * resolves against the saved language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // These lateinit fields must be set before the setup calls below; reading one unset throws
        // UninitializedPropertyAccessException.
        switchDarkMode        = findViewById(R.id.switchDarkMode)
        switchNotifications   = findViewById(R.id.switchNotifications)
        tvCurrentLang         = findViewById(R.id.tvCurrentLang)
        tvVersion             = findViewById(R.id.tvVersion)

        setupBack()
        setupDarkMode()
        setupLanguage()
        setupNotifications()
        setupAbout()
        setupVersion()
        setupSignOut()
    }

    private fun setupBack() {
        findViewById<android.widget.ImageButton>(R.id.btnBack)
            .setOnClickListener { finish() }
    }

    private fun setupDarkMode() {
        val prefs = getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
        // With no saved value the screen starts in light mode.
        val isDark = prefs.getBoolean("DARK_MODE", false)
        // The saved state is applied before the listener is attached, so restoring it does not
        // write prefs or switch the night mode.
        switchDarkMode.isChecked = isDark

        switchDarkMode.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("DARK_MODE", checked).apply()
            // AppCompat applies this app-wide and recreates started activities, so the theme
            // changes without a manual restart.
            AppCompatDelegate.setDefaultNightMode(
                if (checked) AppCompatDelegate.MODE_NIGHT_YES
                else AppCompatDelegate.MODE_NIGHT_NO
            )
        }
    }

    private fun setupLanguage() {
        // Read once and captured by the click handler. Any code other than "hi" is shown and
        // treated as English.
        val currentLang = LocaleHelper.getLanguage(this)
        tvCurrentLang.text = getString(
            if (currentLang == "hi") R.string.profile_language_hindi else R.string.profile_language_english
        )
        findViewById<android.widget.LinearLayout>(R.id.rowLanguage)
            .setOnClickListener { onLanguageRowClicked(currentLang) }
    }

    private fun onLanguageRowClicked(currentLang: String) {
        val langNames = arrayOf(
            getString(R.string.profile_language_english), getString(R.string.profile_language_hindi)
        )
        val langCodes = arrayOf("en", "hi")
        // Preselects the current entry: "hi" gives index 1 (Hindi), anything else gives index 0
        // (English).
        val selected = if (currentLang == "hi") 1 else 0
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.settings_lang_dialog_title))
            .setSingleChoiceItems(langNames, selected) { dialog, which ->
                dialog.dismiss()
                // Picking the language already in use only closes the dialog, with no restart.
                if (langCodes[which] != currentLang) {
                    LocaleHelper.setLocale(this, langCodes[which])
                    // Restart the home screen so the new locale is applied
                    val role    = getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
                        .getString("USER_ROLE", "customer")
                    // Any role other than "owner" opens the customer home, including a missing
                    // key, which defaults to "customer".
                    val targetClass = if (role == "owner") ShopOwnerHomeActivity::class.java
                                 else CustomerHomeActivity::class.java
                    startActivity(Intent(this, targetClass).apply {
                        // CLEAR_TASK with NEW_TASK drops every activity in the task, this one
                        // included, so no screen built with the old locale remains.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun setupNotifications() {
        val prefs = getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
        // Defaults to on, so the switch starts checked before any permission has been asked for.
        val enabled = prefs.getBoolean("NOTIF_ENABLED", true)
        switchNotifications.isChecked = enabled

        switchNotifications.setOnCheckedChangeListener { _, checked ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                checked &&
                androidx.core.content.ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                // Skips saving here. The launcher callback records the outcome, so on these
                // versions the preference is never stored as enabled without a grant.
                return@setOnCheckedChangeListener
            }
            prefs.edit().putBoolean("NOTIF_ENABLED", checked).apply()
            SnackUtils.info(
                findViewById(android.R.id.content),
                getString(if (checked) R.string.settings_notifications_enabled else R.string.settings_notifications_disabled)
            )
        }
    }

    private fun setupAbout() {
        findViewById<android.widget.LinearLayout>(R.id.rowAbout)
            .setOnClickListener {
                startActivity(Intent(this, AboutActivity::class.java))
            }
    }

    private fun setupVersion() {
        try {
            // Flag 0 requests no extra package details, only the version fields.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = pInfo.versionName ?: "1.0"
            // longVersionCode exists from API 28 (P); older releases fall back to the deprecated
            // int field.
            val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            // toInt keeps only the low 32 bits of the long code. A code that fits in an int, such
            // as 12, is shown unchanged.
            tvVersion.text = getString(R.string.about_version_format, versionName, versionCode.toInt())
        } catch (e: Exception) {
            // Any failure, such as the package lookup throwing NameNotFoundException, shows the
            // fallback label instead of crashing.
            tvVersion.text = getString(R.string.about_version_fallback)
        }
    }

    private fun setupSignOut() {
        findViewById<android.widget.LinearLayout>(R.id.rowSignOut)
            .setOnClickListener { showSignOutDialog(this) }
    }

    companion object {
        /** Asks first; the owner home signs out through this too. */
        fun showSignOutDialog(activity: Activity) {
            // Takes an Activity rather than using this screen, so any activity can open the dialog
            // and be finished by it.
            MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.sign_out))
                .setMessage(activity.getString(R.string.sign_out_confirm))
                .setPositiveButton(activity.getString(R.string.sign_out)) { _, _ ->
                    FirebaseAuth.getInstance().signOut()

                    // The options ask for the ID token and email, and are only used to obtain a
                    // client for the Google account cached on the device.
                    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(activity.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                    // The returned Task is not awaited, so the steps below run before the Google
                    // sign-out completes.
                    GoogleSignIn.getClient(activity, gso).signOut()
                    // A staff member's shop must not carry over to the next account.
                    ShopSession.clear()

                    // Clearing the task means pressing back on the sign-in screen cannot return to
                    // any signed-in screen.
                    activity.startActivity(Intent(activity, AuthActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                    // Ends the calling activity explicitly as well, in case it is not part of the
                    // task that was just cleared.
                    activity.finish()
                }
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .show()
        }
    }
}

/*
 * Runs the profile screen: it fills a header from the signed-in Firebase user and the saved role,
 * reads the user's profile node once from Realtime Database into editable fields, and validates
 * and writes those fields back on save. It also keeps a dark-mode switch and a two-language picker
 * in shared preferences. Views are bound first, because the picker, the switch and the later
 * listeners all touch them. With no signed-in user, onCreate stops after wiring the switch and
 * picker, so the header stays blank and save never gets a click handler.
 */
package com.bralaza.app

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ProfileActivity : AppCompatActivity() {

    private lateinit var tvAvatarInitial:     TextView
    private lateinit var tvProfileName:       TextView
    private lateinit var tvProfileEmail:      TextView
    private lateinit var tvProfileRole:       TextView
    private lateinit var tvUid:               TextView
    private lateinit var etDisplayName:       TextInputEditText
    private lateinit var etPhone:             TextInputEditText
    private lateinit var etAddress:           TextInputEditText
    private lateinit var btnSave:             MaterialButton
    private lateinit var switchDarkMode:      MaterialSwitch
    private lateinit var tvCheckEn:           TextView
    private lateinit var tvCheckHi:           TextView

    /**
     * Passes the base context through LocaleHelper.onAttach before the activity uses it;
     * recreate() in the language picker runs this again on the new instance.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(LocaleHelper.onAttach(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        tvAvatarInitial = findViewById(R.id.tvAvatarInitial)
        tvProfileName   = findViewById(R.id.tvProfileName)
        tvProfileEmail  = findViewById(R.id.tvProfileEmail)
        tvProfileRole   = findViewById(R.id.tvProfileRole)
        tvUid           = findViewById(R.id.tvUid)
        etDisplayName   = findViewById(R.id.etDisplayName)
        etPhone         = findViewById(R.id.etPhone)
        etAddress       = findViewById(R.id.etAddress)
        btnSave         = findViewById(R.id.btnSaveProfile)
        switchDarkMode  = findViewById(R.id.switchDarkMode)
        tvCheckEn       = findViewById(R.id.tvCheckEn)
        tvCheckHi       = findViewById(R.id.tvCheckHi)

        // Language picker
        setupLanguagePicker()

        // Dark mode
        val prefs = getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
        val isDark = prefs.getBoolean("DARK_MODE", false)
        switchDarkMode.isChecked = isDark
        // The listener is attached only after isChecked is set from prefs, so restoring the saved
        // state does not write prefs or change the night mode again.
        switchDarkMode.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("DARK_MODE", checked).apply()
            AppCompatDelegate.setDefaultNightMode(
                if (checked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        }

        // Returning here skips the header, role badge, profile load and save handler, while dark
        // mode and language keep working.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid  = user.uid
        val displayName = user.displayName ?: "User"
        val email = user.email ?: ""

        // Header
        tvProfileName.text  = displayName
        tvProfileEmail.text = email
        // A name such as "shop owner" gives "S"; an empty display name gives an empty initial,
        // since take(1) on "" returns "".
        tvAvatarInitial.text = displayName.take(1).uppercase()
        // Only the first 12 characters of the uid are shown, followed by a fixed suffix character.
        tvUid.text = "${uid.take(12)}\ufffd"

        // Role badge — use @string/ resources
        val role = getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
            .getString("USER_ROLE", "customer") ?: "customer"
        // Any stored role other than "owner", including the "customer" default when the key is
        // missing, shows the customer label.
        tvProfileRole.text = getString(
            if (role == "owner") R.string.role_display_owner else R.string.role_display_customer
        )

        // Load extended profile
        val profileRef = FirebaseDatabase.getInstance()
            .getReference("users").child(uid).child("profile")
        // This is a one-time read, not a live listener; a missing displayName falls back to the
        // auth name, and a missing phone or address leaves the field blank.
        profileRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snap: DataSnapshot) {
                etDisplayName.setText(snap.child("displayName").getValue(String::class.java) ?: displayName)
                etPhone.setText(snap.child("phone").getValue(String::class.java) ?: "")
                etAddress.setText(snap.child("address").getValue(String::class.java) ?: "")
            }
            // A failed read says so and keeps save off, so blank fields never overwrite the profile.
            override fun onCancelled(e: DatabaseError) {
                SnackUtils.error(findViewById(android.R.id.content), getString(R.string.error_generic, e.message))
                btnSave.isEnabled = false
            }
        })

        btnSave.setOnClickListener {
            btnSave.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            AnimUtils.pressScale(btnSave)


            val name  = etDisplayName.text.toString().trim()
            val phone = etPhone.text.toString().trim()
            val address = etAddress.text.toString().trim()


            // Both checks run before returning, so an empty name and a bad phone are flagged
            // together.
            var valid = true
            if (name.isEmpty()) {
                etDisplayName.error = getString(R.string.error_name_required)
                AnimUtils.shake(etDisplayName); valid = false
            }
            // Phone is optional, but when given it must be exactly ten ASCII digits: "9876543210"
            // passes, while "98765 43210" or "+919876543210" fails.
            if (phone.isNotEmpty() && !phone.matches(Regex("^[0-9]{10}$"))) {
                etPhone.error = getString(R.string.error_phone_invalid)
                AnimUtils.shake(etPhone); valid = false
            }
            if (!valid) return@setOnClickListener

            // Disabling the button blocks a second write while this one is pending; both outcomes
            // below restore the label and re-enable it.
            btnSave.isEnabled = false
            btnSave.text = getString(R.string.profile_saving)

            // setValue replaces the whole profile node, so any child besides these three keys is
            // removed on save.
            profileRef.setValue(mapOf(
                "displayName" to name, "phone" to phone, "address" to address
            )).addOnSuccessListener {
                SnackUtils.success(findViewById(android.R.id.content), getString(R.string.profile_saved))
                // The header is updated locally to the saved name without another database read.
                tvProfileName.text  = name
                tvAvatarInitial.text = name.take(1).uppercase()
                btnSave.text = getString(R.string.profile_save)
                btnSave.isEnabled = true
            }.addOnFailureListener {
                SnackUtils.error(findViewById(android.R.id.content), getString(R.string.profile_save_failed))
                btnSave.text = getString(R.string.profile_save)
                btnSave.isEnabled = true
            }
        }
    }

    // ── Language picker setup ─────────────────────────────────────────────
    private fun setupLanguagePicker() {
        val currentLang = LocaleHelper.getLanguage(this)
        // Marks the language stored at creation; after recreate() the new instance marks the new
        // choice.
        updateLangChecks(currentLang)

        findViewById<View>(R.id.rowLangEnglish).setOnClickListener {
            // Tapping the language already in use does nothing, so the activity is not rebuilt for
            // no change.
            if (LocaleHelper.getLanguage(this) != "en") {
                LocaleHelper.setLocale(this, "en")
                recreate()
            }
        }
        findViewById<View>(R.id.rowLangHindi).setOnClickListener {
            if (LocaleHelper.getLanguage(this) != "hi") {
                LocaleHelper.setLocale(this, "hi")
                recreate()
            }
        }
    }

    private fun updateLangChecks(lang: String) {
        // INVISIBLE keeps each check mark's space so the rows don't shift; a stored language other
        // than "en" or "hi" leaves both hidden.
        tvCheckEn.visibility = if (lang == "en") View.VISIBLE else View.INVISIBLE
        tvCheckHi.visibility = if (lang == "hi") View.VISIBLE else View.INVISIBLE
    }
}

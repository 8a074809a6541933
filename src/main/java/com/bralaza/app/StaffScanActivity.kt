package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import camera.ScanPreviewView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue

/**
 * A staff member scans the owner's QR code (StaffQrActivity). A valid code links the user to the
 * owner's shop through staff_links/{uid}/shopId, which SplashActivity reads on the next start.
 */
class StaffScanActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    private lateinit var tvScanStatus: TextView
    private lateinit var progressScan: ProgressBar

    private val db = FirebaseDatabase.getInstance()
    // The scanner keeps reporting the code while it stays in view; only one lookup runs at a time.
    private var handling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_scan)

        tvScanStatus = findViewById(R.id.tvScanStatus)
        progressScan = findViewById(R.id.progressScan)
        findViewById<View>(R.id.btnScanBack).setOnClickListener { finish() }
        // An owner who left the wizard without saving comes back here; this takes them to it again.
        findViewById<View>(R.id.btnSetupOwnShop).setOnClickListener {
            startActivity(Intent(this, ShopSetupWizardActivity::class.java))
            finish()
        }

        // Decoded text arrives on the analyzer's thread.
        findViewById<ScanPreviewView>(R.id.cameraPreview).setOnScanListener { text ->
            runOnUiThread { handleScanResult(text) }
        }
    }

    private fun handleScanResult(text: String) {
        // Results that arrive while a lookup runs are dropped; handling is reset only by
        // showRefusal.
        if (handling) return
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            tvScanStatus.text = getString(R.string.user_not_logged_in)
            return
        }
        val code = text.trim()
        // Text that cannot be a database key is no code of ours; it is refused before any lookup.
        if (!CODE_PATTERN.matches(code)) {
            tvScanStatus.text = getString(R.string.staff_scan_invalid)
            return
        }

        handling = true
        progressScan.visibility = View.VISIBLE
        tvScanStatus.text = getString(R.string.staff_scan_checking)
        // Keys are case-sensitive, so lower-case text that passes the pattern finds no invite,
        // because generated codes are upper-case.
        db.getReference("staff_invites").child(code).get()
            .addOnSuccessListener { snapshot ->
                handleStaffSnapshot(code, user.uid, snapshot)
            }
            .addOnFailureListener { e -> showRefusal(getString(R.string.error_generic, e.message)) }
    }

    private fun handleStaffSnapshot(code: String, uid: String, snapshot: DataSnapshot) {
        val shopId = snapshot.child("shopId").getValue(String::class.java)
        // A missing node and a node without shopId are both refused as invalid.
        if (!snapshot.exists() || shopId.isNullOrEmpty()) {
            showRefusal(getString(R.string.staff_scan_invalid))
            return
        }
        // A missing expiresAt counts as 0 and is refused as expired. The check uses this device's
        // clock, not the owner's.
        val expiresAt = snapshot.child("expiresAt").getValue(Long::class.java) ?: 0L
        if (expiresAt <= System.currentTimeMillis()) {
            showRefusal(getString(R.string.staff_scan_expired))
            return
        }
        // The order is invalid, then expired, then used, so an expired code that was also used is
        // reported as expired.
        if (snapshot.child("used").getValue(Boolean::class.java) == true) {
            showRefusal(getString(R.string.staff_scan_used))
            return
        }

        // One write links the staff member and marks the code used, which the owner's screen sees.
        val updates = mapOf<String, Any>(
            "staff_links/$uid/shopId" to shopId,
            "staff_links/$uid/linkedAt" to ServerValue.TIMESTAMP,
            "staff_invites/$code/used" to true,
            "staff_invites/$code/usedBy" to uid
        )
        // The multi-path update is applied as a whole: either the link and the used flag are both
        // written, or neither is.
        db.reference.updateChildren(updates)
            .addOnSuccessListener {
                progressScan.visibility = View.GONE
                tvScanStatus.text = getString(R.string.staff_scan_linked)
                getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
                    .edit().putString("USER_ROLE", "owner").apply()
                ShopSession.shopId = shopId
                ShopSession.isStaff = true
                // handling stays true on success, since the activity is finishing.
                startActivity(Intent(this, ShopOwnerHomeActivity::class.java))
                finish()
            }
            .addOnFailureListener { e -> showRefusal(getString(R.string.error_generic, e.message)) }
    }

    private fun showRefusal(message: String) {
        // Clearing handling lets the next scan start a new lookup.
        handling = false
        progressScan.visibility = View.GONE
        tvScanStatus.text = message
    }

    companion object {
        /**
         * This is wider than the generated codes: "ab_-1" passes, while "a/b" or "a.b" fails,
         * since such characters cannot appear in a database key.
         */
        private val CODE_PATTERN = Regex("[A-Za-z0-9_-]{1,64}")
    }
}

/*
 * Generates an invite code for the owner's shop and shows it as a QR code. refreshQr writes
 * staff_invites/{code} first, and only after the write succeeds draws the bitmap, attaches a value
 * listener and schedules a new code at expiry. One listener and one expiry timer are active at a
 * time, since every refresh and onDestroy first cancel both. The listener turns the invite's used
 * flag or expiry time into the status line; once the code is used, the automatic refresh is
 * cancelled.
 */
package com.bralaza.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the owner a short-lived QR code that links a staff member to the shop. Each code is stored
 * at staff_invites/{code} = {shopId, ownerUid, expiresAt, used}; StaffScanActivity reads it and
 * marks it used, which the listener here turns into the status line.
 */
class StaffQrActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    private lateinit var imgQrCode: ImageView
    private lateinit var tvQrExpiry: TextView
    private lateinit var progressQr: ProgressBar
    private lateinit var btnRefreshQr: View

    /**
     * ownerUid and shopId below stay empty until onCreate sets them from the signed-in user.
     */
    private val db = FirebaseDatabase.getInstance()
    private var ownerUid = ""
    private var shopId = ""

    /**
     * codeRef and codeListener are set together in listenTo and cleared together in stopListening.
     */
    private var codeRef: DatabaseReference? = null
    private var codeListener: ValueEventListener? = null
    /**
     * Main-looper handler, so the delayed refresh runs on the UI thread and can touch the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    // An expired code is of no use to anyone, so a new one replaces it when it runs out.
    private val expiryRefresh = Runnable { refreshQr() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_qr)

        val user = FirebaseAuth.getInstance().currentUser
        // Nothing can be invited without a signed-in owner, so the screen closes before any view
        // is set up.
        if (user == null) {
            finish()
            return
        }
        ownerUid = user.uid
        shopId = ShopSession.resolve(ownerUid)

        val tvQrShopName = findViewById<TextView>(R.id.tvQrShopName)
        imgQrCode = findViewById(R.id.imgQrCode)
        tvQrExpiry = findViewById(R.id.tvQrExpiry)
        progressQr = findViewById(R.id.progressQr)
        btnRefreshQr = findViewById(R.id.btnRefreshQr)

        findViewById<View>(R.id.btnQrBack).setOnClickListener { finish() }
        btnRefreshQr.setOnClickListener { refreshQr() }

        // One-off read of the shop name; a missing name leaves the label empty.
        db.getReference("shops").child(shopId).child("name").get()
            .addOnSuccessListener { snap ->
                tvQrShopName.text = snap.getValue(String::class.java) ?: ""
            }

        refreshQr()
    }

    override fun onDestroy() {
        // Cancelling the timer and listener first stops either one from touching views after the
        // activity is gone.
        handler.removeCallbacks(expiryRefresh)
        stopListening()
        super.onDestroy()
    }

    // ─── Code ──────────────────────────────────────────────────────────────────
    private fun refreshQr() {
        // Cancels the previous code's timer and listener first, so only the newest code is watched
        // and refreshed.
        handler.removeCallbacks(expiryRefresh)
        stopListening()
        progressQr.visibility = View.VISIBLE
        btnRefreshQr.isEnabled = false

        val code = newCode()
        // The code stays valid for 600000 ms from now, ten minutes.
        val expiresAt = System.currentTimeMillis() + CODE_VALID_MS
        val ref = db.getReference("staff_invites").child(code)
        val invite = mapOf(
            "shopId" to shopId,
            "ownerUid" to ownerUid,
            "expiresAt" to expiresAt,
            "used" to false
        )
        ref.setValue(invite)
            .addOnSuccessListener {
                // The write can finish after the screen has closed; then nothing is drawn or
                // scheduled.
                if (isDestroyed) return@addOnSuccessListener
                progressQr.visibility = View.GONE
                btnRefreshQr.isEnabled = true
                imgQrCode.setImageBitmap(encodeQr(code))
                listenTo(ref)
                // When the ten minutes run out, expiryRefresh issues a new code unless the code
                // was used first.
                handler.postDelayed(expiryRefresh, CODE_VALID_MS)
            }
            .addOnFailureListener { e ->
                btnRefreshQr.isEnabled = true
                // After a failure no timer is scheduled; only the refresh button starts a new
                // attempt.
                onStaffQrFailure(progressQr, tvQrExpiry, e)
            }
    }

    // The status line follows the code: its expiry while it waits, a note once staff has used it.
    private fun listenTo(ref: DatabaseReference) {
        // A value listener fires once with the current data and again on every change, so the
        // expiry text shows right after the write.
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                updateStatusText(tvQrExpiry, snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
                tvQrExpiry.text = getString(R.string.error_generic, error.message)
            }
        }
        ref.addValueEventListener(listener)
        codeRef = ref
        codeListener = listener
    }

    private fun stopListening() {
        val listener = codeListener ?: return
        codeRef?.removeEventListener(listener)
        codeRef = null
        codeListener = null
    }

    private fun updateStatusText(view: TextView, snapshot: DataSnapshot) {
        // If the invite node no longer exists, the last status text is kept.
        if (!snapshot.exists()) return
        if (snapshot.child("used").getValue(Boolean::class.java) == true) {
            // The code has done its job; nothing is left to refresh automatically.
            handler.removeCallbacks(expiryRefresh)
            view.text = getString(R.string.staff_qr_used)
        } else {
            // A missing expiresAt falls back to 0 and is formatted as that instant.
            val expiresAt = snapshot.child("expiresAt").getValue(Long::class.java) ?: 0L
            // A 12-hour clock with AM/PM in the device locale, for example 03:45 PM.
            val time = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(expiresAt))
            view.text = getString(R.string.staff_qr_valid_until, time)
        }
    }

    private fun onStaffQrFailure(progress: ProgressBar, status: TextView, e: Exception) {
        progress.visibility = View.GONE
        status.text = getString(R.string.error_generic, e.message)
    }

    private fun newCode(): String {
        // Each of the eight characters is drawn on its own, with an index in 0 until
        // CODE_CHARS.length from the shared SecureRandom.
        val chars = CharArray(CODE_LENGTH) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }
        return String(chars)
    }

    private fun encodeQr(text: String): Bitmap {
        // Asks for a 512 by 512 matrix; the bitmap takes its size from the matrix itself.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // Row-major layout: with width 512, module (x=3, y=2) goes to index 2*512+3 =
                // 1027.
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The stride equals the width, because each row in the array is exactly one bitmap row
        // wide.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    companion object {
        // Upper-case letters and digits only, so every code is also a valid database key.
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private const val CODE_LENGTH = 8
        /**
         * 10 * 60 * 1000 = 600000 ms. It is used both for expiresAt and for the refresh delay, so
         * the two stay in step.
         */
        private const val CODE_VALID_MS = 10 * 60 * 1000L
        private const val QR_SIZE = 512
        private val random = SecureRandom()
    }
}

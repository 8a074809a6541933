/*
 * Walks a new owner through creating a shop. The flipper steps are name and market at child 0,
 * phone and hours at 1, location at 2 and success at 3. The location step asks for fine location
 * and keeps a single high-accuracy fix in userLat and userLon, and only that fix enables Finish.
 * Finish writes shops/{uid} with zeroed counters, stores the owner role in preferences, points
 * ShopSession at the new shop and shows the success step. The callback and client fields let
 * onDestroy cancel updates that have not delivered a fix yet.
 */
package com.bralaza.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * First-run shop setup for a new owner, one step per ViewFlipper child: name and market, phone and
 * hours, a location fix, then the success step. Saves shops/{uid} as AddShopActivity does, plus the
 * phone and hours that EditShopActivity reads.
 */
class ShopSetupWizardActivity : AppCompatActivity() {

    /**
     * Child indexes 0 to 3 are set directly by each step handler; there is no back navigation
     * between steps.
     */
    private lateinit var wizardFlipper: ViewFlipper
    private lateinit var etShopName: TextInputEditText
    private lateinit var etMarket: TextInputEditText
    private lateinit var etPhone: TextInputEditText
    private lateinit var etOpenTime: TextInputEditText
    private lateinit var etCloseTime: TextInputEditText
    private lateinit var progressGps: ProgressBar
    private lateinit var tvGpsStatus: TextView
    private lateinit var btnFinish: MaterialButton

    /**
     * The client and callback are kept so onDestroy and a repeated request can remove updates
     * still running.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null

    /** Both stay null until the first fix; Finish is enabled only then. */
    private var userLat: Double? = null
    /**
     * Once set, neither value is cleared again, so requestLocation is never called again after the
     * first fix.
     */
    private var userLon: Double? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_setup_wizard)

        wizardFlipper = findViewById(R.id.wizardFlipper)
        etShopName    = findViewById(R.id.etWizardShopName)
        etMarket      = findViewById(R.id.etWizardMarket)
        etPhone       = findViewById(R.id.etWizardPhone)
        etOpenTime    = findViewById(R.id.etWizardOpenTime)
        etCloseTime   = findViewById(R.id.etWizardCloseTime)
        progressGps   = findViewById(R.id.progressWizardGps)
        tvGpsStatus   = findViewById(R.id.tvWizardGpsStatus)
        btnFinish     = findViewById(R.id.btnWizardFinish)

        findViewById<MaterialButton>(R.id.btnWizardNext1).setOnClickListener { onNameStepDone() }
        // This button also goes through onContactStepDone, so a phone number that was typed is
        // still validated on skip.
        findViewById<MaterialButton>(R.id.btnWizardSkipStep2).setOnClickListener { onContactStepDone() }
        // Staff sign in as owners too; they join the owner's shop by its code instead.
        findViewById<MaterialButton>(R.id.btnStaffScanQr).setOnClickListener {
            startActivity(Intent(this, StaffScanActivity::class.java))
            finish()
        }

        etOpenTime.setOnClickListener { EditShopActivity.showTimePicker(etOpenTime) }
        etCloseTime.setOnClickListener { EditShopActivity.showTimePicker(etCloseTime) }

        // Stays disabled until a fix arrives; tapping the status asks for the location again.
        btnFinish.isEnabled = false
        btnFinish.setOnClickListener { saveShop() }
        // After a fix, tapping the status does nothing.
        tvGpsStatus.setOnClickListener { if (userLat == null) requestLocation() }

        findViewById<MaterialButton>(R.id.btnWizardAddProduct).setOnClickListener {
            startActivity(Intent(this, AddProductActivity::class.java))
        }
        // Finishing here removes the wizard from the back stack, so Back from home does not return
        // to setup.
        findViewById<MaterialButton>(R.id.btnWizardGoHome).setOnClickListener {
            startActivity(Intent(this, ShopOwnerHomeActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After a fix the callback field is null, so this only cancels a request still waiting for
        // its first fix.
        locationCallback?.let { fusedLocationClient?.removeLocationUpdates(it) }
    }

    private fun onNameStepDone() {
        // If AddShopActivity.hasNameAndMarket returns false, the step stays at 0.
        if (!AddShopActivity.hasNameAndMarket(etShopName, etMarket)) return
        wizardFlipper.displayedChild = 1
    }

    private fun onContactStepDone() {
        // Phone and hours are optional; a given phone follows EditShopActivity's ten-digit rule.
        val phone = etPhone.text?.toString()?.trim() ?: ""
        // "0712345678" passes; "07123 45678" or a nine-digit number fails and keeps the user on
        // step 1.
        if (phone.isNotEmpty() && !phone.matches(Regex("^[0-9]{10}$"))) {
            etPhone.error = getString(R.string.error_phone_invalid)
            AnimUtils.shake(etPhone)
            return
        }
        wizardFlipper.displayedChild = 2
        // Only asks when no fix exists yet, so a fix from an earlier pass is kept.
        if (userLat == null) requestLocation()
    }

    // ── Location ──────────────────────────────────────────────────────────

    private fun requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The result arrives in onRequestPermissionsResult under the same request code, 300.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 300
            )
        } else {
            getUserLocation()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 300) {
            // Android can deliver an empty result array when the request is interrupted; that case
            // is treated like a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocation()
            } else {
                // No fix without the permission: Finish stays disabled until the status is tapped
                // and the permission granted.
                progressGps.visibility = View.GONE
            }
        }
    }

    /**
     * Both callers reach this only once fine location has been granted: requestLocation after its
     * check, and the permission result on a grant.
     */
    @SuppressLint("MissingPermission")
    private fun getUserLocation() {
        val client = LocationServices.getFusedLocationProviderClient(this)
        // Asks for high-accuracy fixes about every 1000 ms until the callback removes itself after
        // the first one.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()
        progressGps.visibility = View.VISIBLE
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a location is ignored and updates keep running until one
                // arrives.
                val loc = result.lastLocation ?: return
                userLat = loc.latitude
                userLon = loc.longitude
                progressGps.visibility = View.GONE
                tvGpsStatus.text = getString(R.string.location_fixed)
                btnFinish.isEnabled = true
                // One fix is enough.
                client.removeLocationUpdates(this)
                locationCallback = null
            }
        }
        // Removes any callback still waiting from an earlier request, so repeated taps do not
        // stack up listeners.
        locationCallback?.let { client.removeLocationUpdates(it) }
        fusedLocationClient = client
        locationCallback = callback
        // Callbacks run on the main looper, so the views can be updated directly inside
        // onLocationResult.
        client.requestLocationUpdates(request, callback, mainLooper)
    }

    // ── Save ──────────────────────────────────────────────────────────────

    private fun saveShop() {
        // Without a signed-in user nothing is written and the button stays enabled.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val name = etShopName.text?.toString()?.trim() ?: ""
        // Disabled while the write runs; a failure enables it again.
        btnFinish.isEnabled = false

        // Latitude and longitude come from the fix that enabled Finish; the empty phone and hours
        // fields are stored as empty strings.
        val shopData = mapOf(
            "uid" to uid,
            "name" to name,
            "market" to (etMarket.text?.toString()?.trim() ?: ""),
            "latitude" to userLat,
            "longitude" to userLon,
            "imageUrl" to "default",
            "totalRevenue" to 0.0,
            "todayRevenue" to 0.0,
            "totalRequests" to 0,
            "completedOrders" to 0,
            "phone" to (etPhone.text?.toString()?.trim() ?: ""),
            "openTime" to (etOpenTime.text?.toString()?.trim() ?: ""),
            "closeTime" to (etCloseTime.text?.toString()?.trim() ?: "")
        )

        FirebaseDatabase.getInstance().getReference("shops").child(uid).setValue(shopData)
            .addOnSuccessListener {
                // The role is stored only after the write succeeds, so a failed save leaves the
                // user without the owner role.
                getSharedPreferences("BralaZaPrefs", MODE_PRIVATE)
                    .edit().putString("USER_ROLE", "owner").apply()
                // The owner's own uid is the shop id, matching the shops/{uid} key just written.
                ShopSession.shopId = uid
                ShopSession.isStaff = false
                findViewById<TextView>(R.id.tvWizardSuccessShopName).text = name
                // The success step names the shop; its buttons lead to adding a product or to the
                // owner home screen.
                wizardFlipper.displayedChild = 3
            }
            .addOnFailureListener { e ->
                btnFinish.isEnabled = true
                SnackUtils.error(
                    findViewById(android.R.id.content),
                    getString(R.string.error_generic, e.message ?: "")
                )
            }
    }
}

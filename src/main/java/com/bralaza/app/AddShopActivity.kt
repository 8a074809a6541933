/*
 * Registers a shop for the signed-in user once the device's position is known. onCreate disables
 * the save button and calls requestLocation, which either asks for fine-location permission or
 * starts high-accuracy updates through getUserLocation. The first non-null fix fills
 * userLat/userLon, stops the updates and enables saving. On click, hasNameAndMarket validates the
 * fields and saveShopToDatabase writes the shop under shops/{uid}. On success it opens
 * ShopOwnerHomeActivity; on failure it re-enables the button. locationClient and locationCallback
 * are kept so onDestroy can stop updates that never produced a fix.
 */
package com.bralaza.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class AddShopActivity : AppCompatActivity() {

    /**
     * Both stay null until the first fix; the save button is disabled until then, so a save
     * started by the button carries coordinates.
     */
    private var userLat: Double? = null
    private var userLon: Double? = null
    
    private lateinit var btnSave: com.google.android.material.button.MaterialButton
    private lateinit var tvStatus: android.widget.TextView
    private lateinit var progress: android.widget.ProgressBar
    /**
     * Kept only so onDestroy can remove a request that is still running; both stay null if the
     * permission was never granted.
     */
    private var locationClient: com.google.android.gms.location.FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null

    @SuppressLint("MissingPermission")
    private fun getUserLocation() {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Asks for high-accuracy fixes at a 1000 ms interval; the callback below cancels the
        // request after the first usable one.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, 1000
        ).build()

        locationClient = fusedLocationClient
        // Results are delivered on mainLooper, so the callback can change views directly without
        // switching threads.
        fusedLocationClient.requestLocationUpdates(locationRequest, object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation

                // A result without a lastLocation is ignored and the request keeps running until a
                // real fix arrives.
                if (loc != null) {
                    userLat = loc.latitude
                    userLon = loc.longitude
                    
                    // Stop the GPS searching animation
                    progress.visibility = android.view.View.GONE
                    tvStatus.text = getString(R.string.location_fixed)

                    btnSave.isEnabled = true

                    // Here `this` is the callback object itself, so only this request is removed;
                    // later movement no longer updates userLat/userLon.
                    fusedLocationClient.removeLocationUpdates(this)
                }
            }
        }.also { locationCallback = it }, mainLooper)
    }

    private fun requestLocation() {
    if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        // When the permission is missing, onRequestPermissionsResult starts the updates once it
        // is granted.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            300
        )
    } else {
        getUserLocation()
    }
}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 300 matches the request code used in requestLocation. If permission is denied, no
        // updates start and the save button stays disabled.
        if (requestCode == 300 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getUserLocation()
        }
    }

    private fun saveShopToDatabase(name: String, market: String) {
        // With no signed-in user the method returns before showing progress or any message.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        
        progress.visibility = android.view.View.VISIBLE
        // Disabling the button while the write is pending prevents a second click from starting
        // another write.
        btnSave.isEnabled = false

        val database = FirebaseDatabase.getInstance().getReference("shops")
        
        val shopData = mapOf(
            "uid" to uid,
            "name" to name,
            "market" to market,
            "latitude" to userLat,
            "longitude" to userLon,
            "imageUrl" to "default",
            "totalRevenue" to 0.0,
            "todayRevenue" to 0.0,
            "totalRequests" to 0,
            "completedOrders" to 0
        )

        // setValue replaces the whole node at shops/{uid}, so saving again for the same user
        // resets the revenue and order counters to zero.
        database.child(uid).setValue(shopData)
            .addOnSuccessListener {
                SnackUtils.success(
                    findViewById(android.R.id.content),
                    getString(R.string.shop_registered)
                )
                // finish() removes this screen, so Back from the home screen does not return to
                // the form.
                startActivity(Intent(this, ShopOwnerHomeActivity::class.java))
                finish()
            }
            .addOnFailureListener { 
                // Restores the form so the user can retry; the coordinates from the earlier fix
                // are kept.
                progress.visibility = android.view.View.GONE
                btnSave.isEnabled = true
                SnackUtils.error(
                    findViewById(android.R.id.content),
                    getString(R.string.error_generic, it.message ?: "")
                )
            }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with LocaleHelper before the activity uses it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_shop)

        val etName = findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etShopName)
        val etMarket = findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etMarket)
        btnSave = findViewById(R.id.btnSaveShop)
        tvStatus = findViewById(R.id.tvLocationStatus)
        progress = findViewById(R.id.locationProgress)

        // The button stays off until getUserLocation records a fix.
        btnSave.isEnabled = false
        requestLocation()

        btnSave.setOnClickListener {
            // On failure the field errors set by hasNameAndMarket stay visible and nothing is
            // saved.
            if (!hasNameAndMarket(etName, etMarket)) return@setOnClickListener

            saveShopToDatabase(etName.text.toString().trim(), etMarket.text.toString().trim())
        }
    }

    override fun onDestroy() {
        locationCallback?.let { locationClient?.removeLocationUpdates(it) }
        super.onDestroy()
    }

    companion object {
        /** Checks the shop's name and market; the shop setup wizard's first step uses it too. */
        fun hasNameAndMarket(etName: EditText, etMarket: EditText): Boolean {
            // Both fields are always checked, with no early return, so two blank fields show both
            // errors and both shake before false is returned.
            var ok = true
            if (etName.text.toString().trim().isEmpty()) {
                etName.error = etName.context.getString(R.string.error_name_required)
                AnimUtils.shake(etName)
                ok = false
            }
            if (etMarket.text.toString().trim().isEmpty()) {
                etMarket.error = etMarket.context.getString(R.string.error_market_required)
                AnimUtils.shake(etMarket)
                ok = false
            }
            return ok
        }
    }
}

package com.bralaza.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import java.io.File

class MapActivity : AppCompatActivity() {

    private lateinit var map: MapView

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid wants a user agent and a writable base path before the first MapView is made;
        // the tile cache stays inside the app's own cache folder.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        setContentView(R.layout.activity_map)

        map = findViewById(R.id.map)
        // Tiles are never downloaded; the map shows only what is already cached.
        map.setUseDataConnection(false)
        map.setMultiTouchControls(true)
        // Only the starting zoom is set. The centre comes from the first shop once shops load.
        map.controller.setZoom(14.0)

        loadShops()
    }

    private fun loadShops() {
        FirebaseDatabase.getInstance().getReference("shops")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    var first: GeoPoint? = null
                    for (shopSnapshot in snapshot.children) {
                        // Name, coordinates and open state are read as BrowseShopsActivity reads
                        // them: "name" or "shopName", a missing isOpen counts as open.
                        val name = shopSnapshot.child("name").getValue(String::class.java)
                            ?: shopSnapshot.child("shopName").getValue(String::class.java)
                            ?: "Unknown"
                        // Missing coordinates become 0.0, so such a shop is placed at 0,0 rather
                        // than skipped.
                        val lat = shopSnapshot.child("latitude").getValue(Double::class.java) ?: 0.0
                        val lon = shopSnapshot.child("longitude").getValue(Double::class.java) ?: 0.0
                        val isOpen = shopSnapshot.child("isOpen").getValue(Boolean::class.java) ?: true

                        val point = GeoPoint(lat, lon)
                        // The map centres on the first shop in snapshot order. With no shops the
                        // centre is left as it was.
                        if (first == null) first = point
                        val marker = Marker(map)
                        marker.position = point
                        // Bottom-centre anchoring puts the pin's tip on the shop's position.
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        marker.title = name
                        marker.snippet = getString(if (isOpen) R.string.map_open else R.string.map_closed)
                        map.overlays.add(marker)
                    }
                    first?.let { map.controller.setCenter(it) }
                    // Markers were added after layout, so a redraw is asked for to show them.
                    map.invalidate()
                }

                // A failed load leaves the map without markers.
                override fun onCancelled(error: DatabaseError) {
                    Log.e("MapActivity", "Shops load error: ${error.message}")
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // MapView needs the activity's resume and pause forwarded to start and stop its own work.
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }
}

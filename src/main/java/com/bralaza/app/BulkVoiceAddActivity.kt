/*
 * Lets a user dictate several products in one speech recognition pass, review them as editable
 * rows, and write them to the Firebase Realtime Database under the current shop's products node.
 * Tapping the mic checks RECORD_AUDIO and either launches the recognizer or asks for the
 * permission first. The recognizer's result is shown as a transcript, parsed by
 * VoiceParser.parseBulk and turned into BulkItem rows in a new adapter. Save All pushes one
 * database child per valid row, counts the write callbacks down, and then calls onAllSaved, which
 * finishes the activity or restores the button.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class BulkVoiceAddActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var btnSaveAll: MaterialButton
    private lateinit var btnAddRow: MaterialButton
    private lateinit var layoutEmpty: View
    private lateinit var adapter: BulkVoiceAdapter
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val speechLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only the first of up to three recognizer alternatives is used. Missing data or an
            // empty list ends the callback without any message.
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()?.trim() ?: return@registerForActivityResult

            findViewById<TextView>(R.id.tvBulkTranscript).also { tv ->
                tv.text = "\u201C" + spoken + "\u201D"
                tv.visibility = View.VISIBLE
            }

            val items = VoiceParser.parseBulk(spoken)
            if (items.isEmpty()) {
                SnackUtils.error(findViewById(android.R.id.content), "Couldn\u2019t parse any products \u2014 try again")
                return@registerForActivityResult
            }

            // Building a new adapter throws away any rows the user added or edited before. A price
            // or quantity of zero becomes an empty string so the field shows blank instead of "0".
            adapter = BulkVoiceAdapter(
                items.map { parsed ->
                    BulkVoiceAdapter.BulkItem(
                        name  = parsed.name,
                        price = if (parsed.price > 0) formatPrice(parsed.price) else "",
                        qty   = if (parsed.qty   > 0) parsed.qty.toString()     else "",
                        unit  = parsed.unit,
                    )
                }.toMutableList()
            )
            rv.adapter = adapter

            // Reveals the list and both action buttons. onCreate never makes the buttons visible,
            // so they stay in their layout state until a parse succeeds.
            layoutEmpty.visibility  = View.GONE
            rv.visibility           = View.VISIBLE
            btnSaveAll.visibility   = View.VISIBLE
            btnAddRow.visibility    = View.VISIBLE
        }
    }

    /**
     * If the permission is granted, speech starts straight away with no second tap.
     */
    private val audioPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchSpeech()
        else SnackUtils.error(findViewById(android.R.id.content), "Microphone permission needed")
    }

    override fun attachBaseContext(newBase: Context) {
        // The context is passed through LocaleHelper.onAttach before super, so this activity's
        // resources come from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bulk_voice_add)

        rv            = findViewById(R.id.rvBulkProducts)
        btnSaveAll    = findViewById(R.id.btnSaveAll)
        btnAddRow     = findViewById(R.id.btnAddRow)
        layoutEmpty   = findViewById(R.id.layoutBulkEmpty)

        rv.layoutManager = LinearLayoutManager(this)
        rv.visibility    = View.GONE
        layoutEmpty.visibility = View.VISIBLE

        // Starts with an empty adapter so the lateinit field is set before Add Row or Save All can
        // reach it.
        adapter = BulkVoiceAdapter(mutableListOf())
        rv.adapter = adapter

        findViewById<MaterialButton>(R.id.btnBulkMic).setOnClickListener { onMicClicked() }
        btnSaveAll.setOnClickListener { saveAll() }
        btnAddRow.setOnClickListener  { onAddRowClicked() }
    }

    private fun onMicClicked() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.RECORD_AUDIO
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) launchSpeech()
        else audioPermLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
    }

    private fun launchSpeech() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Asks for Hindi (India) recognition, and the on-screen prompt is worded to match.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "hi-IN")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "hi-IN")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Bol dono \u2014 naam, price, quantity, comma se alag karo")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            putExtra("android.speech.extra.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 4000)  // min 4s before accepting
            putExtra("android.speech.extra.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 5000) // 5s silence = done
            putExtra("android.speech.extra.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 4000)
        }
        // Catches a failed launch, such as having no recognizer activity to handle the intent, and
        // shows a snackbar instead of crashing.
        runCatching { speechLauncher.launch(intent) }
            .onFailure { SnackUtils.error(findViewById(android.R.id.content), "Speech recognition not available on this device") }
    }

    private fun onAddRowClicked() {
        adapter.addEmptyItem()
        // Scrolls to the row that addEmptyItem just appended at the end.
        rv.scrollToPosition(adapter.itemCount - 1)
    }

    private fun saveAll() {
        val items = adapter.getValidItems()
        if (items.isEmpty()) {
            SnackUtils.error(findViewById(android.R.id.content), "Nothing to save \u2014 fill in product names")
            return
        }
        // With no signed-in user this returns silently, before the button is disabled.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val db  = FirebaseDatabase.getInstance().reference
            .child("shops").child(ShopSession.resolve(uid)).child("products")

        // Disabled while writes are pending so repeated taps cannot push duplicate products.
        btnSaveAll.isEnabled = false
        btnSaveAll.text      = "Saving\u2026"

        // Each callback decrements remaining, and the one that brings it to zero reports the
        // result. For example, with three items where one fails, remaining goes 3→2→1→0, failed
        // ends at 1, and onAllSaved(3, 1) runs.
        var remaining = items.size
        var failed    = 0
        val total     = items.size

        items.forEach { item ->
            val key = db.push().key ?: return@forEach
            // Each product goes under its own push key, so sibling writes never overwrite each
            // other. Non-numeric price or quantity text is stored as 0.0 or 0, an empty unit as
            // "pcs", and the remaining fields get fixed defaults.
            db.child(key).setValue(mapOf(
                "name"            to item.name,
                "price"           to (item.price.toDoubleOrNull() ?: 0.0),
                "qty"             to (item.qty.toIntOrNull() ?: 0),
                "unit"            to item.unit.ifEmpty { "pcs" },
                "category"        to "General",
                "discountPercent" to 0,
                "imageUrl"        to "",
            )).addOnSuccessListener {
                remaining--
                if (remaining == 0) onAllSaved(total, failed)
            }.addOnFailureListener {
                remaining--
                failed++
                if (remaining == 0) onAllSaved(total, failed)
            }
        }
    }

    /**
     * Finishes only when every write succeeded. Otherwise it re-enables the button and restores
     * its label so the user can try again.
     */
    internal fun onAllSaved(total: Int, failed: Int) {
        if (failed == 0) {
            // Adds the plural suffix when there is more than one: a total of 1 gives "1 product
            // added!", and 2 gives "2 products added!".
            SnackUtils.success(findViewById(android.R.id.content), "$total product${if (total > 1) "s" else ""} added!")
            finish()
        } else {
            btnSaveAll.isEnabled = true
            btnSaveAll.text      = "Save All Products"
            SnackUtils.error(findViewById(android.R.id.content), "$failed item${if (failed > 1) "s" else ""} failed \u2014 check connection")
        }
    }

    private fun formatPrice(p: Double): String =
        if (p == p.toLong().toDouble()) p.toLong().toString() else p.toString()
}

/*
 * Collects a new product's name, price, quantity, discount, unit, category and optional photo,
 * validates them, and writes one record under the current shop's products node in the Firebase
 * Realtime Database. Voice input can fill some fields: the mic button checks the microphone
 * permission, starts speech recognition, and passes the first result through VoiceParser into
 * field references bound in onCreate. On save, a push key is reserved first so that the photo's
 * Storage path and the database child share one id. If a photo was picked, it is uploaded and its
 * download URL fetched before saveWithUrl writes the map; a failed upload still saves the product,
 * with an empty URL.
 */
package com.bralaza.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage

class AddProductActivity : AppCompatActivity() {

    companion object {
        /**
         * Entries for the category dropdown; the save handler falls back to "General" when the
         * field is blank, which is also the value onCreate preselects.
         */
        val CATEGORIES = listOf("General", "Grocery", "Hardware", "Construction", "Electronics", "Clothing", "Beauty", "Stationery", "Sports")
    }

    /**
     * These references stay null until onCreate assigns them, so fillFromVoice reaches the fields
     * through ?.let and skips any that are not yet bound.
     */
    private var etNameRef:     com.google.android.material.textfield.TextInputEditText? = null
    private var etPriceRef:    com.google.android.material.textfield.TextInputEditText? = null
    private var etQtyRef:      com.google.android.material.textfield.TextInputEditText? = null
    private var spinnerUnitRef: AutoCompleteTextView? = null
    /**
     * Set only when the picker returns a non-null Uri, and read once when Save is tapped to decide
     * whether to upload before writing.
     */
    private var selectedImageUri: Uri? = null

    // ── Voice Input ───────────────────────────────────────────────────────────
    private val speechLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Only the first recognition candidate is used, trimmed; a missing intent or an empty
            // result list returns without touching any field, and a result other than RESULT_OK is
            // ignored.
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
                ?: return@registerForActivityResult
            fillFromVoice(text)
        }
    }

    /**
     * On grant, the recognizer starts at once, so the user does not have to tap the mic a second
     * time.
     */
    private val audioPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchSpeechIntent()
        else SnackUtils.error(findViewById(android.R.id.content), "Microphone permission needed for voice input")
    }

    /**
     * Overwrites only the fields for which the parser produced a usable value; every other field
     * keeps what the user already typed.
     */
    private fun fillFromVoice(transcript: String) {
        val parsed = VoiceParser.parse(transcript)

        etNameRef?.let { if (parsed.name.isNotEmpty()) it.setText(parsed.name) }
        // Whole-number prices are shown without a decimal part: 120.0 becomes "120", while 12.5
        // stays "12.5"; a zero or negative price leaves the field alone.
        etPriceRef?.let { if (parsed.price > 0) it.setText(if (parsed.price == parsed.price.toLong().toDouble()) parsed.price.toLong().toString() else parsed.price.toString()) }
        etQtyRef?.let { if (parsed.qty > 0) it.setText(parsed.qty.toString()) }
        spinnerUnitRef?.let {
            // A unit is applied only if UnitHelper.UNITS contains it, so the unit field is never
            // filled with a value outside its list; passing false turns off filtering, so the
            // dropdown does not pop open.
            if (parsed.unit.isNotEmpty() && UnitHelper.UNITS.contains(parsed.unit)) {
                it.setText(parsed.unit, false)
            }
        }

        // Show what was heard as a hint label
        findViewById<TextView>(R.id.tvVoiceTranscript).apply {
            // The transcript is shown in quotes even when the parser extracted nothing from it.
            text = "\"$transcript\""
            visibility = View.VISIBLE
        }
    }

    private fun launchSpeechIntent() {
        // Asks for free-form recognition in hi-IN, with up to three candidates and a prompt naming
        // the expected fields.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "hi-IN")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "hi-IN")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Bol: naam, price, quantity")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        // If launching throws, for example because no app on the device handles speech
        // recognition, an error snackbar is shown instead.
        runCatching { speechLauncher.launch(intent) }.onFailure {
            SnackUtils.error(findViewById(android.R.id.content), "Speech recognition not available on this device")
        }
    }

    // ── Image picker ──────────────────────────────────────────────────────────
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A cancelled pick arrives as null and leaves any earlier selection in place; a new
            // Uri replaces it, and the preview fades in over 200 ms while the placeholder is
            // hidden.
            selectedImageUri = uri
            val preview = findViewById<ImageView>(R.id.ivProductImagePreview)
            val placeholder = findViewById<TextView>(R.id.tvImagePlaceholder)
            Glide.with(this).load(uri)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(preview)
            preview.visibility = View.VISIBLE
            placeholder.visibility = View.GONE
            findViewById<TextView>(R.id.tvUploadStatus).text = getString(R.string.photo_selected)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is passed through LocaleHelper.onAttach before it is attached, so
        // resource lookups in this activity use the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_product)

        val etName           = findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etProductName)
        val etPrice          = findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etProductPrice)
        val etQty            = findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etProductQty)
        val etDiscount       = findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.etProductDiscount)
        val spinnerCategory  = findViewById<AutoCompleteTextView>(R.id.spinnerCategory)
        val spinnerUnit      = findViewById<AutoCompleteTextView>(R.id.spinnerUnit)
        val btnSave          = findViewById<MaterialButton>(R.id.btnSaveProduct)
        val btnPickImage     = findViewById<MaterialButton>(R.id.btnPickImage)

        spinnerCategory.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, CATEGORIES))
        // These initial values are the same defaults the save handler uses when either field is
        // left blank.
        spinnerCategory.setText("General", false)
        spinnerUnit.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, UnitHelper.UNITS))
        spinnerUnit.setText("pcs", false)

        // Store refs for voice fill
        etNameRef     = etName
        etPriceRef    = etPrice
        etQtyRef      = etQty
        spinnerUnitRef = spinnerUnit

        // Mic button
        findViewById<MaterialButton>(R.id.btnMic).setOnClickListener {
            when {
                // Permission is checked on each tap; without it, audioPermLauncher requests it and
                // launches the recognizer if the user grants it.
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED -> launchSpeechIntent()
                else -> audioPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        // Image picker
        btnPickImage.setOnClickListener { pickImage.launch("image/*") }

        // One watcher is shared by all three fields, so editing any one of them clears the errors
        // on all three.
        val clearErrorWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                etName.error = null; etPrice.error = null; etQty.error = null
            }
        }
        etName.addTextChangedListener(clearErrorWatcher)
        etPrice.addTextChangedListener(clearErrorWatcher)
        etQty.addTextChangedListener(clearErrorWatcher)

        btnSave.setOnClickListener {
            val name     = etName.text.toString().trim()
            // Unparseable text becomes zero and then fails the check below, e.g. "abc" gives 0.0
            // and shows the price error.
            val price    = etPrice.text.toString().toDoubleOrNull() ?: 0.0
            val qty      = etQty.text.toString().toIntOrNull() ?: 0
            // Discount is clamped rather than rejected: "150" becomes 99, "-5" becomes 0, and
            // blank or non-numeric text becomes 0.
            val discount = etDiscount.text.toString().toIntOrNull()?.coerceIn(0, 99) ?: 0
            val unit     = spinnerUnit.text.toString().trim().ifEmpty { "pcs" }
            val category = spinnerCategory.text.toString().trim().ifEmpty { "General" }

            var hasError = false
            // All three checks run before returning, so every invalid field shows its error and
            // shakes on the same tap.
            if (name.isEmpty())  { etName.error  = getString(R.string.error_name_required);  AnimUtils.shake(etName);  hasError = true }
            if (price <= 0)      { etPrice.error  = getString(R.string.error_price_required); AnimUtils.shake(etPrice); hasError = true }
            if (qty <= 0)        { etQty.error    = getString(R.string.error_qty_required);   AnimUtils.shake(etQty);   hasError = true }
            if (hasError) return@setOnClickListener

            // With no signed-in user or no generated key, the tap does nothing: no message is
            // shown and the button stays enabled.
            val uid   = FirebaseAuth.getInstance().currentUser?.uid ?: return@setOnClickListener
            val ref   = FirebaseDatabase.getInstance().reference.child("shops").child(ShopSession.resolve(uid)).child("products")
            // push().key creates a unique id on the client without writing anything; it names both
            // the Storage file and the database child.
            val newId = ref.push().key ?: return@setOnClickListener

            // The button is disabled before any asynchronous work so repeated taps cannot start a
            // second save; it is re-enabled only if the database write fails, since success closes
            // the screen.
            btnSave.isEnabled = false
            btnSave.text = getString(R.string.saving)

            val imgUri = selectedImageUri
            if (imgUri != null) {
                findViewById<TextView>(R.id.tvUploadStatus).text = getString(R.string.uploading_photo)
                val storageRef = FirebaseStorage.getInstance().reference
                    .child("product_images/$uid/$newId.jpg")
                // continueWithTask rethrows an upload failure so the failure listener runs;
                // otherwise it asks for the download URL. Either failure saves the product with an
                // empty imageUrl, so it is stored without a photo.
                storageRef.putFile(imgUri)
                    .continueWithTask { task ->
                        if (!task.isSuccessful) throw task.exception!!
                        storageRef.downloadUrl
                    }
                    .addOnSuccessListener { url ->
                        saveWithUrl(name, price, qty, unit, category, discount, ref, newId, uid, url.toString(), btnSave)
                    }
                    .addOnFailureListener {
                        saveWithUrl(name, price, qty, unit, category, discount, ref, newId, uid, "", btnSave)
                    }
            } else {
                saveWithUrl(name, price, qty, unit, category, discount, ref, newId, uid, "", btnSave)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun saveWithUrl(
        name: String, price: Double, qty: Int, unit: String,
        category: String, discount: Int,
        ref: com.google.firebase.database.DatabaseReference,
        newId: String, uid: String, imageUrl: String, btnSave: MaterialButton
    ) {
        // Record written at newId; the discount is stored under the key discountPercent, and
        // imageUrl is empty when no photo was picked or the upload failed.
        val item = mapOf(
            "name"            to name,
            "price"           to price,
            "qty"             to qty,
            "unit"            to unit,
            "category"        to category,
            "discountPercent" to discount,
            "imageUrl"        to imageUrl
        )
        // setValue writes the whole map as the child at newId. On success the addition is logged
        // and a snackbar is shown before finish() closes the screen; on failure the button and its
        // label are restored so the user can retry.
        ref.child(newId).setValue(item)
            .addOnSuccessListener {
                // The shop name is passed as an empty string.
                AnalyticsLogger.logProductAdded(uid, shopName = "", productName = name, price = price, category = category)
                SnackUtils.success(findViewById(android.R.id.content), getString(R.string.product_added))
                finish()
            }
            .addOnFailureListener {
                btnSave.isEnabled = true
                btnSave.text = getString(R.string.btn_save_to_inventory)
                SnackUtils.error(findViewById(android.R.id.content), getString(R.string.error_save_product_failed))
            }
    }
}

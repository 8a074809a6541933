/*
 * Lets the signed-in shop edit one product whose current values arrive as intent extras. It fills
 * the form and can replace the photo, then writes the fields to the Realtime Database under
 * shops/<resolved shop>/products/<id>. onCreate reads the extras and wires the views, and the
 * image picker stores its choice in selectedImageUri. The update button validates the fields and
 * disables itself. If a new photo was picked, it uploads that photo to Storage and passes the
 * download URL to applyUpdate; otherwise it calls applyUpdate with the existing URL. applyUpdate
 * closes the page on success and re-enables the button on failure.
 */
package com.bralaza.app

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage

class EditProductActivity : AppCompatActivity() {

    /**
     * Set only by the picker. Null means keep the existing photo.
     */
    private var selectedImageUri: Uri? = null
    /**
     * The current photo URL from the intent, or "" if there is none. It is written back when no
     * new photo is chosen or when the upload fails.
     */
    var existingImageUrl: String = ""

    /**
     * This is registered as a property initializer because the Activity Result API requires
     * registration before the activity is started. GetContent returns null when the user cancels,
     * and uri?.let then leaves everything unchanged.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            selectedImageUri = it
            val preview = findViewById<ImageView>(R.id.ivEditProductImagePreview)
            val placeholder = findViewById<TextView>(R.id.tvEditImagePlaceholder)
            Glide.with(this).load(it).transition(DrawableTransitionOptions.withCrossFade(200)).into(preview)
            preview.visibility = android.view.View.VISIBLE
            placeholder.visibility = android.view.View.GONE
            findViewById<TextView>(R.id.tvEditUploadStatus).text = getString(R.string.new_photo_selected)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_product)

        // Without a product id there is no node to update, so the page closes at once.
        val productId = intent.getStringExtra("PRODUCT_ID") ?: run { finish(); return }
        val currentName = intent.getStringExtra("PRODUCT_NAME") ?: ""
        val currentPrice = intent.getDoubleExtra("PRODUCT_PRICE", 0.0)
        val currentQty = intent.getIntExtra("PRODUCT_QTY", 0)
        val currentUnit = intent.getStringExtra("PRODUCT_UNIT") ?: "pcs"
        val currentCategory = intent.getStringExtra("PRODUCT_CATEGORY") ?: "General"
        val currentDiscount = intent.getIntExtra("PRODUCT_DISCOUNT", 0)
        existingImageUrl = intent.getStringExtra("PRODUCT_IMAGE_URL") ?: ""

        val etName = findViewById<TextInputEditText>(R.id.etEditProductName)
        val etPrice = findViewById<TextInputEditText>(R.id.etEditProductPrice)
        val etQty = findViewById<TextInputEditText>(R.id.etEditProductQty)
        val etDiscount = findViewById<TextInputEditText>(R.id.etEditProductDiscount)
        val spinnerCategory = findViewById<AutoCompleteTextView>(R.id.spinnerEditCategory)
        val spinnerUnit = findViewById<AutoCompleteTextView>(R.id.spinnerEditUnit)
        val btnUpdate = findViewById<MaterialButton>(R.id.btnUpdateProduct)
        val btnPickImage = findViewById<MaterialButton>(R.id.btnEditPickImage)
        val ivImagePreview = findViewById<ImageView>(R.id.ivEditProductImagePreview)
        val tvPlaceholder = findViewById<TextView>(R.id.tvEditImagePlaceholder)
        val tvUploadStatus = findViewById<TextView>(R.id.tvEditUploadStatus)

        etName.setText(currentName)
        // Whole-number prices are shown without a decimal part: 12.0 becomes "12", while 12.5
        // stays "12.5".
        etPrice.setText(if (currentPrice == currentPrice.toLong().toDouble()) currentPrice.toLong().toString() else currentPrice.toString())
        etQty.setText(currentQty.toString())
        // The discount box stays blank when the product has no discount.
        etDiscount.setText(if (currentDiscount > 0) currentDiscount.toString() else "")

        spinnerCategory.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, AddProductActivity.CATEGORIES))
        // Passing false stops the dropdown from filtering or popping open while it is being
        // prefilled.
        spinnerCategory.setText(currentCategory, false)
        spinnerUnit.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, UnitHelper.UNITS))
        spinnerUnit.setText(currentUnit, false)

        if (existingImageUrl.isNotBlank()) {
            Glide.with(this).load(existingImageUrl)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .thumbnail(0.25f)
                .into(ivImagePreview)
            ivImagePreview.visibility = android.view.View.VISIBLE
            tvPlaceholder.visibility = android.view.View.GONE
            tvUploadStatus.text = getString(R.string.current_photo)
        }

        btnPickImage.setOnClickListener { pickImage.launch("image/*") }

        btnUpdate.setOnClickListener {
            val newName = etName.text.toString().trim()
            // Text that does not parse becomes 0, which the price check below then rejects.
            val newPrice = etPrice.text.toString().toDoubleOrNull() ?: 0.0
            val newQty = etQty.text.toString().toIntOrNull() ?: 0
            // The discount is clamped to 0–99: 150 becomes 99, -5 becomes 0, and blank or
            // non-numeric text becomes 0.
            val newDiscount = etDiscount.text.toString().toIntOrNull()?.coerceIn(0, 99) ?: 0
            val newCategory = spinnerCategory.text.toString().trim().ifEmpty { "General" }
            val newUnit = spinnerUnit.text.toString().trim().ifEmpty { "pcs" }

            // All three checks run before returning, so every invalid field is marked and shaken
            // at once.
            var valid = true
            if (newName.isEmpty()) { etName.error = getString(R.string.error_name_required); AnimUtils.shake(etName); valid = false }
            if (newPrice <= 0)     { etPrice.error = getString(R.string.error_price_required); AnimUtils.shake(etPrice); valid = false }
            if (newQty <= 0)       { etQty.error = getString(R.string.error_qty_required); AnimUtils.shake(etQty); valid = false }
            if (!valid) return@setOnClickListener

            // With no signed-in user the click does nothing, and the button stays enabled.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@setOnClickListener
            val productRef = FirebaseDatabase.getInstance().reference
                .child("shops").child(ShopSession.resolve(uid)).child("products").child(productId)

            // The button stays disabled until applyUpdate either finishes the page on success or
            // restores the button on failure, so a second tap cannot start another save.
            btnUpdate.isEnabled = false
            btnUpdate.text = getString(R.string.updating)

            val newImageUri = selectedImageUri
            if (newImageUri != null) {
                tvUploadStatus.text = getString(R.string.uploading_photo)
                // The object path is fixed per user and product, so a new upload replaces the
                // earlier file at the same path.
                val storageRef = FirebaseStorage.getInstance().reference
                    .child("product_images/$uid/$productId.jpg")
                // continueWithTask rethrows a failed upload so control skips to the failure
                // listener. A successful upload chains into fetching the download URL, and that
                // URL is what the success listener receives.
                storageRef.putFile(newImageUri)
                    .continueWithTask { task ->
                        if (!task.isSuccessful) {
                            throw task.exception!!
                        }
                        storageRef.downloadUrl
                    }
                    .addOnSuccessListener(OnSuccessListener { downloadUri ->
                            applyUpdate(newName, newPrice, newQty, newUnit, newCategory, newDiscount, productRef, btnUpdate, downloadUri.toString())
                        })
                    .addOnFailureListener {
                        // Upload failed: say so, then save the other fields with the existing photo.
                        android.widget.Toast.makeText(this, getString(R.string.error_generic, it.message ?: ""), android.widget.Toast.LENGTH_LONG).show()
                        applyUpdate(newName, newPrice, newQty, newUnit, newCategory, newDiscount, productRef, btnUpdate, existingImageUrl)
                    }
            } else {
                applyUpdate(newName, newPrice, newQty, newUnit, newCategory, newDiscount, productRef, btnUpdate, existingImageUrl)
            }
        }
    }

    /**
     * updateChildren writes only these seven keys, and any other children of the product node are
     * left as they are. imageUrl is always written, either the new download URL or the unchanged
     * existing one.
     */
    fun applyUpdate(
        name: String,
        price: Double,
        qty: Int,
        unit: String,
        category: String,
        discount: Int,
        ref: DatabaseReference,
        btn: MaterialButton,
        newImageUrl: String
    ) {
        ref.updateChildren(
            mapOf(
                "name" to name,
                "price" to price,
                "qty" to qty,
                "unit" to unit,
                "category" to category,
                "discountPercent" to discount,
                "imageUrl" to newImageUrl
            )
        ).addOnSuccessListener {
            SnackUtils.success(findViewById<android.view.View>(android.R.id.content), getString(R.string.product_updated))
            finish()
        }.addOnFailureListener {
            SnackUtils.error(findViewById<android.view.View>(android.R.id.content), getString(R.string.error_update_failed))
            // The button and its label are restored so the user can retry with the same form
            // values.
            btn.isEnabled = true
            btn.text = getString(R.string.btn_update_product)
        }
    }
}

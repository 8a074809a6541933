/*
 * Lets a signed-in shop owner view and edit the shop record at shops/<shopId> in Firebase Realtime
 * Database. onCreate resolves the shop id, binds the form, and loads the node once. While it fills
 * the fields, isLoadingData is held true so the listeners do not write anything back. After
 * loading, a change to the hold duration or the open switch writes that one child at once, while
 * the Save button validates the form and writes every field in one updateChildren call. Turning
 * the switch off first goes through the reservation check, which may cancel active requests and
 * restore stock before saveIsOpen writes the flag.
 */
package com.bralaza.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import java.util.Calendar

class EditShopActivity : AppCompatActivity() {

    /**
     * Hands the framework the context returned by LocaleHelper.onAttach instead of newBase, so
     * every getString and resource lookup in this activity resolves through that context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * Points at shops/<shopId> and is assigned only after the signed-in check; when no user exists
     * onCreate returns early, so no listener that touches it is ever set.
     */
    private lateinit var database: DatabaseReference
    private lateinit var etName: TextInputEditText
    private lateinit var etMarket: TextInputEditText
    private lateinit var etPhone: TextInputEditText
    private lateinit var etOpenTime: TextInputEditText
    private lateinit var etCloseTime: TextInputEditText
    private lateinit var etAnnouncement: TextInputEditText
    private lateinit var switchIsOpen: SwitchMaterial
    private lateinit var tvCurrentStatus: TextView
    private lateinit var btnSave: MaterialButton
    private lateinit var spinnerHoldDuration: AutoCompleteTextView

    /**
     * Empty until onCreate finds a signed-in user. Every database path here is keyed by it, so the
     * shop node is the current user's uid, or for linked staff the owner's.
     */
    private var shopId = ""
    /**
     * Pairs each dropdown label with its minutes, in display order; the text watcher maps the
     * chosen text back by exact label match, and "4 hours" is also the load fallback, so renaming
     * a label here affects both.
     */
    private val holdOptions = listOf(
        "1 hour" to 60, "2 hours" to 120, "4 hours" to 240,
        "6 hours" to 360, "Same day" to 720, "Next day" to 1440
    )
    /**
     * The value that Save sends and the watcher compares against; 240 matches the "4 hours" option
     * and the load default.
     */
    private var selectedHoldMinutes = 240
    /**
     * Starts true so nothing is written before the first load settles; both the load success and
     * failure paths reset it, and code that sets the switch itself raises it around the change.
     */
    private var isLoadingData = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_shop)

        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Not signed in")
                .setMessage("You must be signed in to edit shop settings. Please sign in and try again.")
                .setPositiveButton("OK") { _, _ -> finish() }
                .show()
            return
        }
        shopId = ShopSession.resolve(currentUser.uid)
        Log.d("EditShop", "Auth UID: $shopId")
        database = FirebaseDatabase.getInstance().getReference("shops").child(shopId)

        etName = findViewById(R.id.etEditShopName)
        etMarket = findViewById(R.id.etEditMarket)
        etPhone = findViewById(R.id.etPhone)
        etOpenTime = findViewById(R.id.etOpenTime)
        etCloseTime = findViewById(R.id.etCloseTime)
        etAnnouncement = findViewById(R.id.etAnnouncement)
        switchIsOpen = findViewById(R.id.switchIsOpen)
        tvCurrentStatus = findViewById(R.id.tvCurrentStatus)
        btnSave = findViewById(R.id.btnUpdateShopDetails)
        spinnerHoldDuration = findViewById(R.id.spinnerHoldDuration)
        val btnEditLocation = findViewById<MaterialButton>(R.id.btnEditLocation)

        // --- Hold Duration ---
        val holdLabels = holdOptions.map { it.first }
        spinnerHoldDuration.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, holdLabels)
        )
        // Fires for every text change, including the loader's setText, so it skips a write unless
        // the label maps to a value different from selectedHoldMinutes and loading is over; e.g. a
        // loaded 360 sets selectedHoldMinutes first, then "6 hours" maps to 360 and nothing
        // happens.
        spinnerHoldDuration.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Text that matches no label exactly gives null and is ignored, leaving the
                // previous minutes in place.
                val selected = holdOptions.find { it.first == s?.toString() }
                if (selected != null && selected.second != selectedHoldMinutes) {
                    selectedHoldMinutes = selected.second
                    if (!isLoadingData) {
                        // Writes only this one child, so the other fields on the form stay unsaved
                        // until Save is pressed.
                        database.child("holdDurationMinutes").setValue(selectedHoldMinutes)
                            .addOnSuccessListener {
                                Log.d("EditShop", "Hold saved: $selectedHoldMinutes")
                            }
                            .addOnFailureListener { e ->
                                Log.e("EditShop", "Hold save failed: ${e.message}")
                            }
                        Toast.makeText(this@EditShopActivity, "Hold time updated", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        // --- Is Open Switch ---
        switchIsOpen.setOnCheckedChangeListener { _, isChecked ->
            updateStatusLabel(isChecked)
            // Switch changes made by the user save immediately; closing first checks for active
            // reservations. Changes made in code while isLoadingData is true only refresh the label.
            if (!isLoadingData && !isChecked) {
                // Closing does not write here; the reservation check decides whether to cancel
                // requests or revert the switch before anything is saved.
                checkActiveReservationsBeforeClose()
            } else if (!isLoadingData) {
                database.child("isOpen").setValue(isChecked)
                    .addOnSuccessListener {
                        Log.d("EditShop", "isOpen saved: $isChecked")
                        Toast.makeText(
                            this,
                            if (isChecked) "Shop marked as Open" else "Shop marked as Closed",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    .addOnFailureListener { e ->
                        Log.e("EditShop", "isOpen save failed: ${e.message}")
                        MaterialAlertDialogBuilder(this)
                            .setTitle("Save Failed")
                            .setMessage(e.message ?: "Unknown error")
                            .setPositiveButton("OK", null)
                            .show()
                        // Revert switch without saving
                        isLoadingData = true
                        // Setting isChecked re-enters this listener synchronously, and with the
                        // flag raised it only refreshes the label, so the revert neither writes
                        // nor shows a toast.
                        switchIsOpen.isChecked = !isChecked
                        isLoadingData = false
                    }
            }
        }

        // --- Save Button ---
        btnSave.isEnabled = false
        // Save stays disabled until the load finishes, so it cannot send a half-filled form over
        // the stored values.
        btnSave.text = "Loading…"

        // One-time read of the shop node. If the node does not exist, the fields stay empty, the
        // switch keeps its layout state and the hold stays at 240, yet Save is still enabled.
        database.get().addOnSuccessListener { snapshot ->
            isLoadingData = true
            if (snapshot.exists()) {
                etName.setText(snapshot.child("name").getValue(String::class.java) ?: "")
                etMarket.setText(snapshot.child("market").getValue(String::class.java) ?: "")
                etPhone.setText(snapshot.child("phone").getValue(String::class.java) ?: "")
                etOpenTime.setText(snapshot.child("openTime").getValue(String::class.java) ?: "")
                etCloseTime.setText(snapshot.child("closeTime").getValue(String::class.java) ?: "")
                etAnnouncement.setText(snapshot.child("announcement").getValue(String::class.java) ?: "")

                // Falls back to 240 when the child is missing. A stored value with no matching
                // option, such as 90, sets selectedHoldMinutes to 90, but the "4 hours" setText
                // then triggers the watcher, which replaces it with 240 without writing; Save
                // later sends 240.
                val savedHold = snapshot.child("holdDurationMinutes").getValue(Int::class.java) ?: 240
                selectedHoldMinutes = savedHold
                val holdLabel = holdOptions.find { it.second == savedHold }?.first ?: "4 hours"
                spinnerHoldDuration.setText(holdLabel, false)

                val isOpen = snapshot.child("isOpen").getValue(Boolean::class.java) ?: true
                // Triggers the switch listener, which only updates the label while the flag is
                // raised; the next line covers the case where the switch already had this value
                // and the listener did not run.
                switchIsOpen.isChecked = isOpen
                updateStatusLabel(isOpen)
                Log.d("EditShop", "Loaded from server: isOpen=$isOpen, hold=$savedHold")
            }
            isLoadingData = false
            btnSave.isEnabled = true
            btnSave.text = getString(R.string.edit_shop_save)
        }.addOnFailureListener { e ->
            Log.e("EditShop", "Load error: ${e.message}")
            // Load failure also re-enables Save so the user can still submit, but the fields then
            // hold only what was typed.
            isLoadingData = false
            btnSave.isEnabled = true
            btnSave.text = getString(R.string.edit_shop_save)
            android.widget.Toast.makeText(this, "Load failed: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
        }

        etOpenTime.setOnClickListener { showTimePicker(etOpenTime) }
        etCloseTime.setOnClickListener { showTimePicker(etCloseTime) }

        // Opens MapActivity with no extras; the location is not part of this form.
        btnEditLocation.setOnClickListener {
            startActivity(Intent(this, MapActivity::class.java))
        }

        btnSave.setOnClickListener {
            btnSave.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
            AnimUtils.pressScale(btnSave)

            // Every check runs before the early return, so all invalid fields show their error and
            // shake together. Phone is optional, but when given it must be exactly ten digits
            // after trimming; "98765 43210" fails because of the inner space.
            var valid = true
            val name = etName.text?.toString()?.trim() ?: ""
            val market = etMarket.text?.toString()?.trim() ?: ""
            val phone = etPhone.text?.toString()?.trim() ?: ""

            if (name.isEmpty()) {
                etName.error = getString(R.string.error_name_required)
                AnimUtils.shake(etName); valid = false
            }
            if (market.isEmpty()) {
                etMarket.error = getString(R.string.error_market_required)
                AnimUtils.shake(etMarket); valid = false
            }
            if (phone.isNotEmpty() && !phone.matches(Regex("^[0-9]{10}$"))) {
                etPhone.error = getString(R.string.error_phone_invalid)
                AnimUtils.shake(etPhone); valid = false
            }
            if (!valid) return@setOnClickListener

            // updateChildren replaces only these keys under the shop node, so other children such
            // as products are left as they are; isOpen and the hold are re-sent from the current
            // form state.
            val updates = mapOf<String, Any>(
                "name" to name,
                "market" to market,
                "phone" to phone,
                "openTime" to (etOpenTime.text?.toString()?.trim() ?: ""),
                "closeTime" to (etCloseTime.text?.toString()?.trim() ?: ""),
                "announcement" to (etAnnouncement.text?.toString()?.trim() ?: ""),
                "isOpen" to switchIsOpen.isChecked,
                "holdDurationMinutes" to selectedHoldMinutes
            )

            // Disabling the button blocks a second submit while the write is pending; it is
            // re-enabled only on failure, because success finishes the activity.
            btnSave.isEnabled = false
            btnSave.text = getString(R.string.profile_saving)
            Log.d("EditShop", "Save: $updates")

            database.updateChildren(updates)
                .addOnSuccessListener {
                    Log.d("EditShop", "Save OK")
                    android.widget.Toast.makeText(this, getString(R.string.shop_updated), android.widget.Toast.LENGTH_SHORT).show()
                    // Reports RESULT_OK so a caller that started this for a result can refresh.
                    setResult(RESULT_OK)
                    finish()
                }
                .addOnFailureListener { e ->
                    Log.e("EditShop", "Save FAILED: ${e.message}")
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Save Failed")
                        .setMessage(e.message ?: "Unknown error. Check your internet connection.")
                        .setPositiveButton("OK", null)
                        .show()
                    btnSave.text = getString(R.string.edit_shop_save)
                    btnSave.isEnabled = true
                }
        }
    }

    // Check active reservations before closing
    private fun checkActiveReservationsBeforeClose() {
        // Reads requests_by_owner/<shopId> once. Active means a status that upper-cases to PENDING
        // or ACCEPTED, so "accepted" counts while a missing status does not.
        val orderDb = FirebaseDatabase.getInstance()
            .getReference("requests_by_owner").child(shopId)

        orderDb.addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                val activeOrders = snapshot.children.filter {
                    val status = it.child("status").getValue(String::class.java)?.uppercase()
                    status == "PENDING" || status == "ACCEPTED"
                }

                if (activeOrders.isEmpty()) {
                    // No active orders — safe to close
                    saveIsOpen(false)
                    return
                }

                // Ask before cancelling active reservations
                MaterialAlertDialogBuilder(this@EditShopActivity)
                    .setTitle("🛑 Close Shop?")
                    .setMessage(
                        "You have ${activeOrders.size} active reservation(s).\n\n" +
                                "Closing the shop will automatically cancel them and notify each customer."
                    )
                    .setPositiveButton("Close & Cancel All") { _, _ ->
                        cancelReservationsAndClose(activeOrders)
                    }
                    .setNegativeButton("Keep Open") { _, _ ->
                        // Revert switch without saving
                        isLoadingData = true
                        // Raising the flag makes the listener fire without starting another check
                        // or write.
                        switchIsOpen.isChecked = true
                        updateStatusLabel(true)
                        isLoadingData = false
                    }
                    .setCancelable(false)
                    .show()
            }

            override fun onCancelled(error: com.google.firebase.database.DatabaseError) {
                Log.e("EditShop", "Reservation check error: ${error.message}")
                saveIsOpen(false) // Close anyway if the check fails
            }
        })
    }

    /**
     * Uses one timestamp for every order. Each order's cancelMap goes to the owner copy and, when
     * a customer uid exists, to the customer copy under the same order id; the
     * "statusTimestamps/CANCELLED" key writes a nested child. None of these writes is awaited, so
     * saveIsOpen runs right after they are issued.
     */
    private fun cancelReservationsAndClose(activeOrders: List<com.google.firebase.database.DataSnapshot>) {
        val dbRoot = FirebaseDatabase.getInstance()
        val now = System.currentTimeMillis()

        activeOrders.forEach { order ->
            val orderId = order.key ?: return@forEach
            val customerUid = order.child("customerUid").getValue(String::class.java) ?: ""
            val shopName = order.child("shopName").getValue(String::class.java) ?: "the shop"

            val cancelMap = mapOf(
                "status" to "CANCELLED",
                "rejectionReason" to "shop_closed",
                "statusTimestamps/CANCELLED" to now
            )

            dbRoot.getReference("requests_by_owner").child(shopId)
                .child(orderId).updateChildren(cancelMap)

            // With no customer uid only the owner copy is cancelled and no push is sent; stock is
            // still restored below.
            if (customerUid.isNotEmpty()) {
                dbRoot.getReference("requests_by_customer").child(customerUid)
                    .child(orderId).updateChildren(cancelMap)

                FcmPushSender.sendToUser(
                    uid = customerUid,
                    title = "Order Cancelled",
                    body = "Your order at $shopName was cancelled because the shop is now closed.",
                    data = mapOf("orderId" to orderId, "type" to "shop_closed_cancel")
                )
            }

            // Restore stock for each cancelled order
            val productRef = FirebaseDatabase.getInstance()
                .getReference("shops").child(shopId).child("products")

            // Items missing a productId or an Int qty are skipped. The transaction adds the
            // quantity to the current stock and treats a missing value as 0, so 3 in stock plus an
            // item of 2 gives 5 even if other writers change it in between.
            order.child("items").children.forEach { item ->
                val pid = item.child("productId").getValue(String::class.java) ?: return@forEach
                val qty = item.child("qty").getValue(Int::class.java) ?: return@forEach
                productRef.child(pid).child("qty").runTransaction(object : Transaction.Handler {
                    override fun doTransaction(data: MutableData): Transaction.Result {
                        val current = data.getValue(Int::class.java) ?: 0
                        data.value = current + qty
                        return Transaction.success(data)
                    }
                    override fun onComplete(e: DatabaseError?, c: Boolean, s: DataSnapshot?) {
                        if (e != null) Log.e("EditShop", "Stock restore failed $pid: ${e.message}")
                    }
                })
            }
        }

        saveIsOpen(false)
    }

    /**
     * Writes only the isOpen child. On failure it shows the error and flips both the switch and
     * the label back to the opposite value, with the flag raised so the listener does not write
     * again.
     */
    private fun saveIsOpen(isOpen: Boolean) {
        database.child("isOpen").setValue(isOpen)
            .addOnSuccessListener {
                Log.d("EditShop", "isOpen saved: $isOpen")
                Toast.makeText(
                    this,
                    if (isOpen) "Shop marked as Open" else "Shop closed. Active reservations have been cancelled.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .addOnFailureListener { e ->
                Log.e("EditShop", "isOpen save failed: ${e.message}")
                MaterialAlertDialogBuilder(this)
                    .setTitle("Save Failed")
                    .setMessage(e.message ?: "Unknown error")
                    .setPositiveButton("OK", null)
                    .show()
                isLoadingData = true
                switchIsOpen.isChecked = !isOpen
                updateStatusLabel(!isOpen)
                isLoadingData = false
            }
    }

    /**
     * Shared by the switch listener, the loader and the revert paths, so the label text and color
     * always follow the value passed in, not the switch itself.
     */
    private fun updateStatusLabel(isOpen: Boolean) {
        tvCurrentStatus.text = getString(if (isOpen) R.string.status_open else R.string.status_closed)
        tvCurrentStatus.setTextColor(
            if (isOpen) ContextCompat.getColor(this, R.color.scn_status_open)
            else ContextCompat.getColor(this, R.color.scn_status_expired)
        )
    }

    companion object {
        /** Picks a time into [target]; the shop setup wizard uses it too. */
        fun showTimePicker(target: TextInputEditText) {
            val cal = Calendar.getInstance()
            val currentText = target.text?.toString()?.trim() ?: ""
            if (currentText.isNotEmpty()) {
                runCatching {
                    val parts = currentText.split(":", " ")
                    cal.set(Calendar.HOUR_OF_DAY,
                        if (currentText.endsWith("PM", true) && parts[0].toInt() != 12)
                            parts[0].toInt() + 12
                        else if (currentText.endsWith("AM", true) && parts[0].toInt() == 12) 0
                        else parts[0].toInt())
                    cal.set(Calendar.MINUTE, parts[1].toInt())
                }
            }
            android.app.TimePickerDialog(target.context, { _, h, m ->
                val amPm = if (h < 12) "AM" else "PM"
                // Converts the 24-hour result back for display: h=0, m=0 gives "12:00 AM", and
                // h=13, m=5 gives "1:05 PM", the same form the parser above reads.
                val hr = when {
                    h == 0 -> 12
                    h > 12 -> h - 12
                    else -> h
                }
                target.setText("%d:%02d %s".format(hr, m, amPm))
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
        }
    }
}

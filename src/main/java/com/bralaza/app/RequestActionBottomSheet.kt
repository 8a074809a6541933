/*
 * Lets a shop owner act on one customer request from a bottom sheet. The sheet shows the items,
 * status, customer note and contact buttons, and wires only the buttons that fit the current
 * status. Accepting runs three async steps in order: pick a reservation code from the owner's
 * active orders, read the shop's hold duration, then call applyStatusUpdate. applyStatusUpdate
 * writes the owner copy, then the customer copy, and only after both succeed notifies the
 * customer, holds stock, logs, calls back and dismisses. Rejecting, marking ready and completing
 * all go through the same two-copy write. The request, hostContext and the accepting flag are
 * shared across these callbacks.
 */
package com.bralaza.app

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.TimeUnit

// The defaults give the no-argument constructor that the system uses to recreate the sheet; such a
// sheet has no request or callback to act on, so it closes at once (see onCreate).
class RequestActionBottomSheet(
    private val request: ShopRequest = ShopRequest(),
    private val onStatusChanged: (ShopRequest) -> Unit = {}
) : BottomSheetDialogFragment() {

    // The context the sheet was attached to; the write callbacks use it, since they can run after
    // the owner has closed the sheet.
    private lateinit var hostContext: Context

    // Set once accept is tapped, so a second tap neither writes the order nor deducts stock again;
    // a failed status write clears it so accept can be tried again.
    private var accepting = false

    // Runs before onCreate, so hostContext is set before any button can start a write; later
    // callbacks read it instead of requireContext.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An empty orderId marks a sheet built from the default arguments; closing it here means
        // the view and its buttons are never shown.
        if (request.orderId.isEmpty()) dismiss()
    }

    // Starts the accept chain: code lookup, then hold-duration read, then the two-copy status
    // write. Expiry reminders are enqueued in the same callback as the write, not after the write
    // succeeds.
    private fun acceptWithSoftLock() {
        // Returns early while an accept is in flight; the flag is cleared only by the failure
        // listeners in applyStatusUpdate.
        if (accepting) return
        // With no signed-in user this returns before the flag is set, so a later tap can still
        // try. The resolved uid keys the shop and requests_by_owner paths.
        val ownerUid = ShopSession.resolve(FirebaseAuth.getInstance().currentUser?.uid ?: return)
        accepting = true
        val db = FirebaseDatabase.getInstance()
        val now = System.currentTimeMillis()
        // Measured from the request's creation time to the tap. Example: created at 10:00:00 and
        // tapped at 10:02:30 gives 150000 ms.
        val responseTimeMs = now - request.timestamp

        // Smart unique reservation code — checks active orders to avoid collision
        generateUniqueReservationCode(ownerUid, db) { reservationCode ->

        db.getReference("shops").child(ownerUid).child("holdDurationMinutes").get()
            .addOnSuccessListener { snap ->
                val ownerHoldMinutes = snap.getValue(Int::class.java) ?: 240
                // Zero or a negative value means the customer gave no preference, so the owner's
                // hold time is used unchanged.
                val customerRequestedMinutes = if (request.customerRequestedMinutes > 0)
                    request.customerRequestedMinutes else ownerHoldMinutes
                // The shorter of the two wins. Example: owner 240 and customer 90 gives 90
                // minutes, so expiry is now + 5,400,000 ms.
                val effectiveMinutes  = minOf(ownerHoldMinutes, customerRequestedMinutes)
                // The trailing 1000L makes the product a Long, so long holds cannot overflow Int
                // arithmetic.
                val calculatedExpiry  = now + effectiveMinutes * 60 * 1000L

                // The slash key makes updateChildren set only the ACCEPTED child of
                // statusTimestamps, leaving any earlier timestamps under it in place.
                val updates = mutableMapOf<String, Any>(
                    "status"                  to "ACCEPTED",
                    "validUntil"              to calculatedExpiry,
                    "acceptedAt"              to now,
                    "ownerHoldMinutes"        to ownerHoldMinutes,
                    "responseTimeMs"          to responseTimeMs,
                    "statusTimestamps/ACCEPTED" to now,
                    "reservationCode"         to reservationCode
                )
                // The expiry and code are passed separately so the notification body can show them
                // without reading them back out of the map.
                applyStatusUpdate(db, ownerUid, updates, "ACCEPTED", calculatedExpiry, reservationCode)
                scheduleExpiryNotifications(calculatedExpiry)
            }
            .addOnFailureListener {
                // If the hold read fails, a fixed 4-hour hold is used, the same length as the
                // 240-minute default. ownerHoldMinutes is then left out of the written map.
                val fallbackExpiry = now + 4 * 60 * 60 * 1000L
                val updates = mutableMapOf<String, Any>(
                    "status"                    to "ACCEPTED",
                    "validUntil"                to fallbackExpiry,
                    "acceptedAt"                to now,
                    "responseTimeMs"            to responseTimeMs,
                    "statusTimestamps/ACCEPTED" to now,
                    "reservationCode"           to reservationCode
                )
                applyStatusUpdate(db, ownerUid, updates, "ACCEPTED", fallbackExpiry, reservationCode)
                scheduleExpiryNotifications(fallbackExpiry)
            }
        } // end generateUniqueReservationCode callback
    }

    // Writes the same update map to the owner copy and then the customer copy of the order. After
    // both writes succeed it runs every side effect for newStatus. validUntil and reservationCode
    // feed only the notification text. It is used by accept, reject, ready (through updateStatus)
    // and completion.
    private fun applyStatusUpdate(
        db: FirebaseDatabase,
        ownerUid: String,
        updates: Map<String, Any>,
        newStatus: String,
        validUntil: Long?,
        reservationCode: String? = null
    ) {
        // Both paths end in the same orderId, so the two copies stay keyed alike.
        val ownerRef    = db.getReference("requests_by_owner").child(ownerUid).child(request.orderId)
        val customerRef = db.getReference("requests_by_customer").child(request.customerUid).child(request.orderId)

        // The customer copy is written only after the owner copy succeeds; if either write fails,
        // no notification is sent, no stock is deducted, no callback runs and the sheet stays open.
        ownerRef.updateChildren(updates).addOnSuccessListener {
            // Nested inside the owner write's success listener, so this write is never attempted
            // when the owner write fails.
            customerRef.updateChildren(updates).addOnSuccessListener {
                // Picks the title and body by status. Any status without its own case, such as
                // READY FOR PICKUP, gets the generic update text with the raw status string.
                val (title, body) = when (newStatus) {
                    "ACCEPTED" -> {
                        // Formats the expiry as a clock time in the device locale, for example
                        // 3:45 PM. It becomes an empty string when no expiry is passed.
                        val expiryStr = validUntil?.let {
                            java.text.SimpleDateFormat(
                                "h:mm a",
                                java.util.Locale.getDefault()
                            ).format(java.util.Date(it))
                        } ?: ""
                        // The body names the reservation code only when one is present; otherwise
                        // it shows just the shop and expiry time.
                        hostContext.getString(AppResources.string.notif_order_accepted) to
                                if (!reservationCode.isNullOrEmpty())
                                    hostContext.getString(AppResources.string.notif_order_accepted_body_with_code, request.shopName, reservationCode, expiryStr)
                                else
                                    hostContext.getString(AppResources.string.notif_order_accepted_body_with_expiry, request.shopName, expiryStr)
                    }
                    "REJECTED"        -> hostContext.getString(AppResources.string.notif_order_rejected) to
                            hostContext.getString(AppResources.string.notif_order_rejected_body, request.shopName)
                    "COMPLETED"       -> hostContext.getString(AppResources.string.notif_order_completed) to
                            hostContext.getString(AppResources.string.notif_order_completed_body, request.shopName)
                    else              -> hostContext.getString(AppResources.string.notif_order_update) to
                            hostContext.getString(AppResources.string.notif_order_update_body, newStatus)
                }
                // The customer notification goes out only after both copies hold the new status.
                NotificationHelper.send(
                    context = hostContext,
                    toUid = request.customerUid,
                    title = title, message = body,
                    orderId = request.orderId,
                    shopName = request.shopName,
                    type = "order_update"
                )
                if (newStatus == "ACCEPTED") {
                    // Stock is held only once the accepted status is stored in both copies.
                    softLockInventory(ownerUid, db)
                    // The response time is recomputed here, so it also covers the code lookup and
                    // both writes, unlike the responseTimeMs value stored in the map.
                    ReliabilityScoreManager.recordResponse(ownerUid, System.currentTimeMillis() - request.timestamp)
                }
                // Logged for every status that reaches this point, including the generic ones.
                AnalyticsLogger.logOrderStatusChanged(request, newStatus)

                // Reorder nudge after completion
                if (newStatus == "COMPLETED") {
                    // Only the first item's name is used. An empty item list or a blank first name
                    // skips the nudge entirely.
                    val firstProductName = request.items.firstOrNull()?.productName ?: ""
                    if (firstProductName.isNotEmpty()) {
                        ReorderNudgeWorker.schedule(
                            context        = hostContext,
                            orderId        = request.orderId,
                            shopName       = request.shopName,
                            firstItemName  = firstProductName,
                            shopOwnerUid   = request.shopOwnerUid
                        )
                    }
                }

                // The callback gets a copy that differs only in status; other fields such as
                // validUntil or reservationCode keep the values the sheet was opened with.
                onStatusChanged(request.copy(status = newStatus))
                // dismiss runs inside the write callback, so the sheet stays open until both
                // database writes finish; a sheet the owner already closed is left as it is.
                if (isAdded) dismiss()
            }.addOnFailureListener { accepting = false }
        }.addOnFailureListener { accepting = false }
    }

    // ── Smart unique reservation code ────────────────────────────────────────
    // Collects codes of active orders to avoid collision, falls back to a random code
    private fun generateUniqueReservationCode(
        ownerUid: String,
        db: FirebaseDatabase,
        callback: (String) -> Unit
    ) {
        // Reads this owner's whole order list once to see which codes are in use. The callback
        // fires on either outcome, so the accept chain always continues.
        db.getReference("requests_by_owner").child(ownerUid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(e: DatabaseError) {
                    // If the read is cancelled, a random four-digit code is used without any
                    // collision check.
                    callback((1000..9999).random().toString())
                }

                override fun onDataChange(snap: DataSnapshot) {
                    // Only codes on orders still waiting for pickup block reuse; codes on rejected
                    // or completed orders may be drawn again.
                    val activeCodes = mutableSetOf<String>()
                    snap.children.forEach { child ->
                        val status = child.child("status").getValue(String::class.java) ?: ""
                        val code   = child.child("reservationCode").getValue(String::class.java) ?: ""
                        // Orders with no code, or in any other status, are ignored here.
                        if (code.isNotEmpty() && status in listOf("ACCEPTED", "READY FOR PICKUP", "READY")) {
                            activeCodes.add(code)
                        }
                    }

                    var assigned = ""
                    // Tries up to 20 random draws from the 9000 four-digit values. Once a free
                    // code is found, the remaining iterations do nothing.
                    repeat(20) {
                        if (assigned.isEmpty()) {
                            val candidate = (1000..9999).random().toString()
                            if (candidate !in activeCodes) assigned = candidate
                        }
                    }
                    // If all 20 draws hit active codes, an unchecked random code is used, so a
                    // duplicate is possible only in that case.
                    callback(assigned.ifEmpty { (1000..9999).random().toString() })
                }
            })
    }

    // ── Out-of-stock inventory correction ────────────────────────────────────
    // When owner rejects with "Out of stock", prompt to update inventory now
    private fun promptOutOfStockCorrection(ownerUid: String, db: FirebaseDatabase) {
        // requireContext throws if the fragment is no longer attached when this runs.
        val ctx = requireContext()
        // Opens one dialog per item with a productId, so a multi-item order stacks several dialogs
        // at once.
        request.items.forEach { item ->
            if (item.productId.isEmpty()) return@forEach
            // Zeroes the stock and marks the product unavailable right away, before the owner
            // answers. Cancelling the dialog therefore leaves the product at zero.
            db.getReference("shops").child(ownerUid).child("products").child(item.productId)
                .updateChildren(mapOf("qty" to 0, "available" to false))
            val input = EditText(ctx).apply {
                hint = getString(AppResources.string.reject_stock_correction_hint)
                inputType = InputType.TYPE_CLASS_NUMBER
            }
            com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx)
                .setTitle(getString(AppResources.string.reject_update_inventory_title, item.productName))
                .setMessage(getString(AppResources.string.reject_update_inventory_msg))
                .setView(input)
                .setPositiveButton(getString(AppResources.string.update)) { _, _ ->
                    val newQty = input.text.toString().toIntOrNull() ?: 0
                    // Blank or non-numeric input becomes 0 and keeps the product unavailable.
                    // Example: "12" writes qty 12 with available true.
                    db.getReference("shops").child(ownerUid).child("products")
                        .child(item.productId)
                        .updateChildren(mapOf("qty" to newQty, "available" to (newQty > 0)))
                }
                .setNegativeButton(getString(AppResources.string.cancel_keep_zero), null)
                .show()
        }
    }

    // ── WorkManager expiry scheduling ─────────────────────────────────────────
    private fun scheduleExpiryNotifications(validUntil: Long) {
        // Captured before any work is enqueued, so the three delays are measured from the same
        // instant.
        val ctx = hostContext
        val now = System.currentTimeMillis()

        // The shared payload; each reminder copies it and adds its own type key.
        val inputData = Data.Builder()
            .putString("orderId", request.orderId)
            .putString("shopName", request.shopName)
            .putString("customerUid", request.customerUid)
            .putString("ownerUid", request.shopOwnerUid)
            .putString("customerName", request.customerName)
            .putLong("validUntil", validUntil)
            .build()

        // Customer: 30 min before expiry
        val delay30 = validUntil - 30 * 60 * 1000L - now
        // A reminder whose time has already passed is skipped. Example: with expiry 20 minutes
        // away, the 30-minute reminder is dropped, the 5-minute one waits 15 minutes and the owner
        // one waits 5 minutes.
        if (delay30 > 0) {
            // Each reminder is tagged by order and kind, so it can be found by tag later.
            WorkManager.getInstance(ctx).enqueue(
                OneTimeWorkRequestBuilder<ExpiryNotificationWorker>()
                    .setInputData(Data.Builder().putAll(inputData).putString("type", "customer_30min").build())
                    .setInitialDelay(delay30, TimeUnit.MILLISECONDS)
                    .addTag("expiry_${request.orderId}_customer_30")
                    .build()
            )
        }

        // Customer: 5 min before expiry
        val delay5 = validUntil - 5 * 60 * 1000L - now
        // The same rule as above, with a 5-minute lead time.
        if (delay5 > 0) {
            WorkManager.getInstance(ctx).enqueue(
                OneTimeWorkRequestBuilder<ExpiryNotificationWorker>()
                    .setInputData(Data.Builder().putAll(inputData).putString("type", "customer_5min").build())
                    .setInitialDelay(delay5, TimeUnit.MILLISECONDS)
                    .addTag("expiry_${request.orderId}_customer_5")
                    .build()
            )
        }

        // Owner: 15 min before expiry
        val delayOwner = validUntil - 15 * 60 * 1000L - now
        // The owner reminder goes to the owner uid stored on the request, through the same
        // payload.
        if (delayOwner > 0) {
            WorkManager.getInstance(ctx).enqueue(
                OneTimeWorkRequestBuilder<ExpiryNotificationWorker>()
                    .setInputData(Data.Builder().putAll(inputData).putString("type", "owner_15min").build())
                    .setInitialDelay(delayOwner, TimeUnit.MILLISECONDS)
                    .addTag("expiry_${request.orderId}_owner_15")
                    .build()
            )
        }
    }

    // ── Extension request banner (shown to owner) ─────────────────────────────
    private fun showExtensionRequestBanner(view: View) {
        val ctx      = requireContext()
        // Returns without showing the dialog when no user is signed in.
        val ownerUid = ShopSession.resolve(FirebaseAuth.getInstance().currentUser?.uid ?: return)
        val db       = FirebaseDatabase.getInstance()

        com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(AppResources.string.extension_request_title))
            .setMessage(getString(AppResources.string.extension_request_msg, request.customerName, request.extensionMinutesRequested))
            .setPositiveButton(getString(AppResources.string.extension_accept)) { _, _ ->
                val extMs     = request.extensionMinutesRequested * 60 * 1000L
                val now       = System.currentTimeMillis()
                // Extends from the stored expiry, not from now. Example: an expiry of 18:00 plus a
                // 30-minute request gives 18:30, even if accepted at 17:50.
                val newExpiry = request.validUntil + extMs
                val updates   = mapOf(
                    "extensionStatus" to "ACCEPTED",
                    "validUntil"      to newExpiry,
                    "extensionCount"  to request.extensionCount + 1
                )
                // These two writes run independently, with no success chaining, unlike
                // applyStatusUpdate.
                db.getReference("requests_by_owner").child(ownerUid).child(request.orderId).updateChildren(updates)
                db.getReference("requests_by_customer").child(request.customerUid).child(request.orderId).updateChildren(updates)
                NotificationHelper.send(ctx, request.customerUid,
                    getString(AppResources.string.notif_extension_accepted_title),
                    getString(AppResources.string.notif_extension_accepted_body, request.extensionMinutesRequested),
                    request.orderId, request.shopName, "extension_accepted"
                )
                // Enqueues a new set of reminders for the new expiry. This method does not cancel
                // the ones enqueued at accept time.
                scheduleExpiryNotifications(newExpiry)
            }
            .setNegativeButton(getString(AppResources.string.extension_decline)) { _, _ ->
                val updates = mapOf("extensionStatus" to "DECLINED")
                // A decline only changes extensionStatus; the expiry stays unchanged.
                db.getReference("requests_by_owner").child(ownerUid).child(request.orderId).updateChildren(updates)
                db.getReference("requests_by_customer").child(request.customerUid).child(request.orderId).updateChildren(updates)
                NotificationHelper.send(ctx, request.customerUid,
                    getString(AppResources.string.notif_extension_declined_title),
                    getString(AppResources.string.notif_extension_declined_body),
                    request.orderId, request.shopName, "extension_declined"
                )
            }
            .show()
    }

    // ── Partial pickup support ────────────────────────────────────────────────
    private fun showPartialPickupDialog() {
        // Pairs each item with the field the owner types the collected quantity into.
        data class ItemInput(
            val productId: String,
            val productName: String,
            val reserved: Int,
            val editText: EditText
        )

        // Returns before building the dialog when no user is signed in.
        val ownerUid = ShopSession.resolve(FirebaseAuth.getInstance().currentUser?.uid ?: return)
        val ctx = requireContext()
        val db  = FirebaseDatabase.getInstance()

        // The padding values are raw pixels, not dp.
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }

        val inputs = request.items.map { item ->
            val editText = EditText(ctx).apply {
                hint = item.productName
                inputType = InputType.TYPE_CLASS_NUMBER
                // Prefilled with the reserved quantity, so confirming without edits records a full
                // pickup.
                setText(item.qty.toString())
            }
            container.addView(android.widget.TextView(ctx).apply {
                text = "${item.productName} (reserved: ${item.qty})"
            })
            container.addView(editText)
            ItemInput(item.productId, item.productName, item.qty, editText)
        }

        com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(AppResources.string.pickup_dialog_title))
            .setMessage(getString(AppResources.string.pickup_dialog_msg))
            .setView(container)
            .setPositiveButton(getString(AppResources.string.pickup_confirm)) { _, _ ->
                val actualQtyPickedUp = mutableMapOf<String, Int>()
                val returnToInventory = mutableMapOf<String, Int>()

                inputs.forEach { input ->
                    if (input.productId.isEmpty()) return@forEach
                    // Blank input counts as full pickup, and values are clamped to 0..reserved.
                    // Example: reserved 5 and typed 3 returns 2 to stock; typed 7 is clamped to 5.
                    val collected = input.editText.text.toString().toIntOrNull() ?: input.reserved
                    val clamped   = collected.coerceIn(0, input.reserved)
                    // Items without a productId are skipped, so they appear in neither map.
                    actualQtyPickedUp[input.productId] = clamped
                    val returned  = input.reserved - clamped
                    if (returned > 0) returnToInventory[input.productId] = returned
                }

                val productsRef = db.getReference("shops").child(ownerUid).child("products")
                // Adds the uncollected units back through a transaction, so concurrent stock
                // changes are not overwritten. A missing qty counts as 0.
                returnToInventory.forEach { (productId, returnQty) ->
                    productsRef.child(productId).child("qty").runTransaction(object : Transaction.Handler {
                        override fun doTransaction(currentData: MutableData): Transaction.Result {
                            val currentQty = currentData.getValue(Int::class.java) ?: 0
                            currentData.value = currentQty + returnQty
                            return Transaction.success(currentData)
                        }
                        override fun onComplete(e: DatabaseError?, c: Boolean, s: DataSnapshot?) {}
                    })
                }

                val now     = System.currentTimeMillis()
                // actualQtyPickedUp is written as a nested map keyed by productId.
                val updates = mapOf(
                    "status"                       to "COMPLETED",
                    "actualQtyPickedUp"            to actualQtyPickedUp,
                    "statusTimestamps/COMPLETED"   to now
                )
                // No expiry or code is passed, so the notification uses the completed text.
                applyStatusUpdate(db, ownerUid, updates, "COMPLETED", null, null)
                // Recorded as soon as the writes are started, not after they succeed.
                ReliabilityScoreManager.recordCompletion(ownerUid)
            }
            .setNegativeButton(getString(AppResources.string.cancel), null)
            .show()
    }

    // ── Rejection reason dialog ───────────────────────────────────────────────
    private fun showRejectionReasonDialog() {
        val ctx     = requireContext()
        val reasons = arrayOf(
            getString(AppResources.string.reject_reason_out_of_stock),
            getString(AppResources.string.reject_reason_shop_closed),
            getString(AppResources.string.reject_reason_cannot_fulfill),
            getString(AppResources.string.reject_reason_other)
        )
        // Starts as the first reason to match the preselected index 0.
        var selectedReason = reasons[0]

        com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx)
            .setTitle(getString(AppResources.string.requests_reject_title))
            .setSingleChoiceItems(reasons, 0) { _, which -> selectedReason = reasons[which] }
            .setPositiveButton(getString(AppResources.string.requests_reject_yes)) { _, _ ->
                val ownerUid = ShopSession.resolve(FirebaseAuth.getInstance().currentUser?.uid ?: return@setPositiveButton)
                val db  = FirebaseDatabase.getInstance()
                val now = System.currentTimeMillis()
                // Compares against the localized out-of-stock label, so the check works in any
                // language the strings are translated into.
                val isOutOfStock = selectedReason == getString(AppResources.string.reject_reason_out_of_stock)

                val updates = mapOf(
                    "status"                    to "REJECTED",
                    "rejectionReason"           to selectedReason,
                    "responseTimeMs"            to (now - request.timestamp),
                    "statusTimestamps/REJECTED" to now
                )
                // The rejection reason and response time go to both copies through the chained
                // write.
                applyStatusUpdate(db, ownerUid, updates, "REJECTED", null, null)
                ReliabilityScoreManager.recordRejection(ownerUid, isOutOfStock)

                // Out-of-stock correction loop
                if (isOutOfStock) {
                    // Runs right after the writes are started, not after they finish, so stock is
                    // zeroed even if the status write later fails.
                    promptOutOfStockCorrection(ownerUid, db)
                }
            }
            .setNegativeButton(getString(AppResources.string.no), null)
            .show()
    }

    // ── Soft-lock inventory deduction on accept ───────────────────────────────
    private fun softLockInventory(ownerUid: String, db: FirebaseDatabase) {
        // Called only from applyStatusUpdate after both ACCEPTED writes succeed.
        val productsRef = db.getReference("shops").child(ownerUid).child("products")
        request.items.forEach { item ->
            if (item.productId.isEmpty()) return@forEach
            productsRef.child(item.productId).child("qty")
                .runTransaction(object : Transaction.Handler {
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        val currentQty = currentData.getValue(Int::class.java) ?: 0
                        // Stock never goes below zero. Example: qty 3 with 5 reserved becomes 0,
                        // not -2.
                        currentData.value = (currentQty - item.qty).coerceAtLeast(0)
                        return Transaction.success(currentData)
                    }
                    // The outcome is ignored, so a failed deduction is not retried or reported.
                    override fun onComplete(e: DatabaseError?, committed: Boolean, snap: DataSnapshot?) {}
                })
        }
    }

    // Builds the base status map for actions that need no reservation code; the ready-for-pickup
    // button uses it.
    private fun updateStatus(
        newStatus: String,
        extraUpdates: Map<String, Any>,
        validUntil: Long?
    ) {
        val ownerUid = ShopSession.resolve(FirebaseAuth.getInstance().currentUser?.uid ?: return)
        val db = FirebaseDatabase.getInstance()
        val now = System.currentTimeMillis()
        val updates = mutableMapOf<String, Any>(
            "status" to newStatus,
            "statusTimestamps/$newStatus" to now
        )
        // validUntil is written only when given, so a null leaves the stored expiry untouched.
        if (validUntil != null) updates["validUntil"] = validUntil
        // Extra keys are added last, so they override status or validUntil if they repeat those
        // keys.
        updates.putAll(extraUpdates)
        applyStatusUpdate(db, ownerUid, updates, newStatus, validUntil)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(AppResources.layout.bottom_sheet_request_action, container, false)
        val productSummary = view.findViewById<TextView>(AppResources.id.tvProductSummary)
        val currentStatus  = view.findViewById<TextView>(AppResources.id.tvCurrentStatus)
        val btnAccept      = view.findViewById<MaterialButton>(AppResources.id.btnAcceptAction)
        val btnReject      = view.findViewById<MaterialButton>(AppResources.id.btnRejectAction)
        val btnComplete    = view.findViewById<MaterialButton>(AppResources.id.btnCompleteAction)
        val btnReady       = view.findViewById<MaterialButton>(AppResources.id.btnReadyForPickupAction)
        val layoutActions  = view.findViewById<LinearLayout>(AppResources.id.layoutActions)
        val tvCustomerName = view.findViewById<TextView>(AppResources.id.tvSheetCustomerName)
        val tvCustomerNote = view.findViewById<TextView>(AppResources.id.tvSheetCustomerNote)
        val btnCall        = view.findViewById<MaterialButton>(AppResources.id.btnSheetCall)
        val btnWhatsApp    = view.findViewById<MaterialButton>(AppResources.id.btnSheetWhatsApp)
        val btnMessage     = view.findViewById<MaterialButton>(AppResources.id.btnSheetMessage)
        val layoutContact  = view.findViewById<LinearLayout>(AppResources.id.layoutContactButtons)

        // Customer identity
        tvCustomerName.text = request.customerName
        if (request.customerNote.isNotBlank()) {
            tvCustomerNote.visibility = View.VISIBLE
            // Wraps the note in curly quotation marks.
            tvCustomerNote.text = "\u201c${request.customerNote}\u201d"
        } else {
            tvCustomerNote.visibility = View.GONE
        }

        // One line per item, for example "Rice × 2".
        productSummary.text = request.items.joinToString("\n") { "${it.productName} × ${it.qty}" }
        // Uppercased so a stored lower-case status still matches the cases below.
        val status = request.status.uppercase()
        currentStatus.text = getString(AppResources.string.requests_status_label, status)

        // Fetch customer phone and show contact buttons
        layoutContact.visibility = View.VISIBLE
        // One read of the customer's phone; the call and chat buttons are revealed only once it
        // arrives.
        com.google.firebase.database.FirebaseDatabase.getInstance()
            .getReference("users").child(request.customerUid).child("profile").child("phone")
            .addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
                override fun onDataChange(snap: com.google.firebase.database.DataSnapshot) {
                    val phone = snap.getValue(String::class.java)
                    // With no phone on file, both phone-based buttons stay hidden.
                    if (!phone.isNullOrEmpty()) {
                        btnCall.visibility = View.VISIBLE
                        btnWhatsApp.visibility = View.VISIBLE
                        btnCall.setOnClickListener {
                            startActivity(android.content.Intent(android.content.Intent.ACTION_DIAL,
                                android.net.Uri.parse("tel:$phone")))
                        }
                        btnWhatsApp.setOnClickListener {
                            // Keeps digits only, for example "(555) 123-4567" becomes
                            // "5551234567", before the fixed prefix is added to the link.
                            val cleanPhone = phone.replace(Regex("[^\\d]"), "")
                            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                                android.net.Uri.parse("https://wa.me/91$cleanPhone")))
                        }
                    } else {
                        btnCall.visibility = View.GONE
                        btnWhatsApp.visibility = View.GONE
                    }
                }
                // On a failed read the phone buttons keep their layout visibility.
                override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
            })

        // App-only messaging
        btnMessage.setOnClickListener {
            // Uses the raw auth uid here, not the resolved owner uid used for the status writes.
            val ownerUid = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid ?: return@setOnClickListener
            // Sorting makes both users build the same id. Example: "b7" and "a3" give "a3_b7".
            val chatId   = listOf(ownerUid, request.customerUid).sorted().let { "${it[0]}_${it[1]}" }
            startActivity(android.content.Intent(requireContext(), ChatActivity::class.java).apply {
                putExtra("chatId", chatId)
                putExtra("otherUid", request.customerUid)
                putExtra("otherName", request.customerName)
                putExtra("chatType", "order")
            })
        }

        // Only PENDING wires accept and reject; each later status shows just its next step.
        when (status) {
            "PENDING" -> {
                layoutActions.visibility = View.VISIBLE
                btnReady.visibility      = View.GONE
                btnComplete.visibility   = View.GONE
                // accepting stops repeat taps from starting a second accept chain.
                btnAccept.setOnClickListener { acceptWithSoftLock() }
                btnReject.setOnClickListener { showRejectionReasonDialog() }
            }
            "ACCEPTED" -> {
                layoutActions.visibility = View.GONE
                btnComplete.visibility   = View.GONE
                // Ready replaces the accept and reject row for accepted orders.
                btnReady.visibility      = View.VISIBLE
                btnReady.setOnClickListener {
                    // Passes no expiry, so validUntil keeps its accepted value.
                    updateStatus("READY FOR PICKUP", emptyMap(), null)
                }

                // Show extension request banner if customer requested extension
                if (request.extensionStatus == "PENDING") {
                    // Shown as a dialog straight away while the sheet is being created.
                    showExtensionRequestBanner(view)
                }
            }
            "READY FOR PICKUP" -> {
                layoutActions.visibility = View.GONE
                btnReady.visibility      = View.GONE
                btnComplete.visibility   = View.VISIBLE
                // Completion goes through the partial-pickup dialog, so uncollected stock can be
                // returned first.
                btnComplete.setOnClickListener { showPartialPickupDialog() }
            }
            else -> {
                // Rejected, completed and any unknown status show no action buttons.
                layoutActions.visibility = View.GONE
                btnReady.visibility      = View.GONE
                btnComplete.visibility   = View.GONE
            }
        }
        return view
    }
}

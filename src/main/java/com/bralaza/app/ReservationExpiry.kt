/*
 * Marks accepted reservations whose validUntil has passed as EXPIRED in the database and handles
 * the follow-up. For each such request it changes the owner's copy in a transaction, writes the
 * customer's copy directly, sends push notices to both sides and cancels reminder work when a
 * Context is given. Stock is returned and the owner's expiry is recorded only from the
 * transaction's completion, once it has committed the change to EXPIRED. The calls return without
 * waiting for any database result.
 */
package com.bralaza.app

import android.content.Context
import android.util.Log

import androidx.work.WorkManager

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

object ReservationExpiry {

    /**
     * JvmOverloads gives Java callers a form without context; with a null context, the WorkManager
     * cancels are skipped.
     */
    @JvmOverloads
    fun checkAndExpire(requests: List<ShopRequest>, context: Context? = null) {
        // One timestamp serves the whole pass, both for the expiry check and as the stored EXPIRED
        // time.
        val now = System.currentTimeMillis()
        val db  = FirebaseDatabase.getInstance()

        requests.forEach { req ->
            val status = req.status.uppercase()
            if (status != "ACCEPTED") return@forEach
            if (req.validUntil <= 0L) return@forEach
            // Only requests strictly past their deadline go on; a validUntil equal to now is left
            // alone.
            if (now <= req.validUntil) return@forEach

            // The second key is a path, so it writes the nested EXPIRED child under
            // statusTimestamps, both through updateChildren and through child(key) in the
            // transaction.
            val expiredUpdate = mapOf(
                "status" to "EXPIRED",
                "statusTimestamps/EXPIRED" to now
            )

            // The owner copy moves from ACCEPTED to EXPIRED in a transaction, and the held stock
            // goes back (and the expiry is counted) only when this pass made that move, so a second
            // pass or another device restores nothing.
            if (req.shopOwnerUid.isNotEmpty()) {
                db.getReference("requests_by_owner").child(req.shopOwnerUid).child(req.orderId)
                    .runTransaction(object : Transaction.Handler {
                        override fun doTransaction(currentData: MutableData): Transaction.Result {
                            // With no local copy yet the value goes unchanged to the server, which
                            // answers with the stored order and runs this again.
                            val current = currentData.child("status").getValue(String::class.java)
                                ?: return Transaction.success(currentData)
                            // Any other stored status, such as EXPIRED written by an earlier pass,
                            // aborts the transaction, so nothing is written and onComplete sees
                            // committed as false.
                            if (current.uppercase() != "ACCEPTED") return Transaction.abort()
                            expiredUpdate.forEach { (key, value) -> currentData.child(key).value = value }
                            return Transaction.success(currentData)
                        }

                        override fun onComplete(error: DatabaseError?, committed: Boolean, snap: DataSnapshot?) {
                            // Both a commit and a final status of EXPIRED are required before
                            // stock is returned.
                            if (!committed || snap?.child("status")?.getValue(String::class.java) != "EXPIRED") return
                            restoreStock(req)
                            ReliabilityScoreManager.recordExpiry(req.shopOwnerUid)
                        }
                    })
            }
            if (req.customerUid.isNotEmpty()) {
                // The customer copy is written without reading its current status first.
                db.getReference("requests_by_customer").child(req.customerUid).child(req.orderId).updateChildren(expiredUpdate)
            }

            // These notices go out for every request that passed the checks above, whatever the
            // owner transaction later decides.
            if (req.customerUid.isNotEmpty()) {
                FcmPushSender.sendToUser(
                    uid = req.customerUid,
                    title = "Reservation Expired",
                    body  = "Your reservation at ${req.shopName} has expired. Held stock has been released.",
                    data  = mapOf("orderId" to req.orderId, "type" to "reservation_expired")
                )
            }

            if (req.shopOwnerUid.isNotEmpty()) {
                FcmPushSender.sendToUser(
                    uid = req.shopOwnerUid,
                    title = "Reservation Expired",
                    body  = "${req.customerName}'s reservation expired. Stock for #${req.orderId.takeLast(6)} restored.",
                    data  = mapOf("orderId" to req.orderId, "type" to "owner_reservation_expired")
                )
            }

            // Cancels the three reminder jobs tagged with this order id; any exception from
            // WorkManager is ignored so the loop goes on.
            context?.let { ctx ->
                try {
                    val wm = WorkManager.getInstance(ctx)
                    wm.cancelAllWorkByTag("expiry_${req.orderId}_customer_30")
                    wm.cancelAllWorkByTag("expiry_${req.orderId}_customer_5")
                    wm.cancelAllWorkByTag("expiry_${req.orderId}_owner_15")
                } catch (_: Exception) { }
            }

            Log.d("ReservationExpiry", "Expired order ${req.orderId} — stock restored, notifications sent")
        }
    }

    /**
     * Each product's stored qty is raised by the reserved quantity in its own transaction, and a
     * missing value counts as 0; for example, a stored 4 with an item qty of 2 becomes 6.
     */
    private fun restoreStock(request: ShopRequest) {
        if (request.shopOwnerUid.isEmpty()) return

        val productsRef = FirebaseDatabase.getInstance()
            .getReference("shops")
            .child(request.shopOwnerUid)
            .child("products")

        request.items.forEach { item ->
            if (item.productId.isEmpty()) return@forEach

            productsRef.child(item.productId).child("qty")
                .runTransaction(object : Transaction.Handler {
                    override fun doTransaction(currentData: MutableData): Transaction.Result {
                        val currentQty = currentData.getValue(Int::class.java) ?: 0
                        currentData.value = currentQty + item.qty
                        return Transaction.success(currentData)
                    }

                    override fun onComplete(
                        error: DatabaseError?,
                        committed: Boolean,
                        currentData: DataSnapshot?
                    ) {
                        // A failure is only logged, and that product's stock is not retried.
                        if (error != null) {
                            Log.e("ReservationExpiry",
                                "Restore failed  ${item.productName}: ${error.message}")
                        } else if (committed) {
                            Log.d("ReservationExpiry",
                                "Restored ${item.productName} +${item.qty}")
                        }
                    }
                })
        }
    }
}

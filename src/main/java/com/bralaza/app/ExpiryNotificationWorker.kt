/*
 * Sends a single order-expiry reminder push as a WorkManager coroutine job. doWork reads the order
 * and recipient details from the input data, then asks isOrderStillActive for the status stored
 * under the owner's copy of the order. That lookup turns the asynchronous Realtime Database read
 * into a blocking answer. The job then picks title, body and recipient from the type value and
 * calls FcmPushSender.sendToUser. When the order is no longer active, the job ends without sending
 * anything.
 */
package com.bralaza.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ExpiryNotificationWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    /**
     * Blocks the worker thread on a one-count latch until the success or failure listener fires.
     * The result is true only when the upper-cased status is ACCEPTED or READY FOR PICKUP, so
     * "ready for pickup" counts as active. A missing status becomes an empty string and gives
     * false, and a failed read leaves the value at false.
     */
    private fun isOrderStillActive(orderId: String, ownerUid: String): Boolean {
        var active = false
        val latch = CountDownLatch(1)
        FirebaseDatabase.getInstance()
            .getReference("requests_by_owner")
            .child(ownerUid)
            .child(orderId)
            .child("status")
            .get()
            .addOnSuccessListener { snap: DataSnapshot ->
                val status = snap.getValue(String::class.java)?.uppercase() ?: ""
                active = status == "ACCEPTED" || status == "READY FOR PICKUP"
                latch.countDown()
            }
            .addOnFailureListener { latch.countDown() }
        // Waits at most 5 seconds for the status lookup; a timeout counts as inactive.
        latch.await(5, TimeUnit.SECONDS)
        return active
    }

    override suspend fun doWork(): Result {
        // A missing required key ends the job as a failure, so it is not retried; customerName
        // alone falls back to an empty string.
        val orderId = inputData.getString("orderId") ?: return Result.failure()
        val shopName = inputData.getString("shopName") ?: return Result.failure()
        val customerUid = inputData.getString("customerUid") ?: return Result.failure()
        val ownerUid = inputData.getString("ownerUid") ?: return Result.failure()
        val customerName = inputData.getString("customerName") ?: ""
        val type = inputData.getString("type") ?: return Result.failure()

        // An inactive or unreadable order still returns success, so WorkManager neither retries
        // nor reschedules this reminder.
        if (!isOrderStillActive(orderId, ownerUid)) return Result.success()

        // An unrecognised type sends nothing and still succeeds. Owner reminders go to ownerUid
        // and name the customer, while customer reminders go to customerUid and name the shop.
        when (type) {
            "owner_15min" -> {
                val title = applicationContext.getString(R.string.notif_owner_expiry_15min_title)
                val body = applicationContext.getString(R.string.notif_owner_expiry_15min_body, customerName)
                FcmPushSender.sendToUser(ownerUid, title, body, mapOf(
                    "orderId" to orderId,
                    "type" to "owner_expiry_reminder"
                ))
            }
            "customer_30min" -> {
                val title = applicationContext.getString(R.string.notif_expiry_30min_title)
                val body = applicationContext.getString(R.string.notif_expiry_30min_body, shopName)
                FcmPushSender.sendToUser(customerUid, title, body, mapOf(
                    "orderId" to orderId,
                    "type" to "expiry_reminder"
                ))
            }
            "customer_5min" -> {
                val title = applicationContext.getString(R.string.notif_expiry_5min_title)
                val body = applicationContext.getString(R.string.notif_expiry_5min_body, shopName)
                FcmPushSender.sendToUser(customerUid, title, body, mapOf(
                    "orderId" to orderId,
                    "type" to "expiry_urgent"
                ))
            }
        }
        return Result.success()
    }
}

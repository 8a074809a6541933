/*
 * Schedules and shows a one-off notification that sends the user back to a shop's product list 48
 * hours after an order. schedule packs shop and item details into WorkManager input data and
 * enqueues the work uniquely per order id with that delay. When WorkManager later runs doWork, it
 * reads the same keys back and builds the notification. The KEY_* constants are the only link
 * between the two halves, so a key changed on one side makes doWork fail or drop that value.
 */
package com.bralaza.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Shows a reorder nudge notification 48 hours after being scheduled.
 * Scheduled via WorkManager.
 */
class ReorderNudgeWorker(
    private val ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    companion object {
        private const val TAG = "ReorderNudgeWorker"
        const val KEY_SHOP_NAME        = "shopName"
        const val KEY_ITEM_NAME        = "firstItemName"
        const val KEY_SHOP_UID         = "shopOwnerUid"
        const val KEY_SHOP_MARKET      = "shopMarket"

        /**
         * An empty shopMarket is stored as is and reaches the activity as an empty MARKET extra.
         */
        fun schedule(
            context: Context,
            orderId: String,
            shopName: String,
            firstItemName: String,
            shopOwnerUid: String,
            shopMarket: String = ""
        ) {
            val data = Data.Builder()
                .putString(KEY_SHOP_NAME, shopName)
                .putString(KEY_ITEM_NAME, firstItemName)
                .putString(KEY_SHOP_UID, shopOwnerUid)
                .putString(KEY_SHOP_MARKET, shopMarket)
                .build()
            // The tag reorder_nudge_<orderId> gives a second handle on the request, separate from
            // the unique work name.
            val request = OneTimeWorkRequestBuilder<ReorderNudgeWorker>()
                .setInputData(data)
                .setInitialDelay(48, TimeUnit.HOURS)
                .addTag("reorder_nudge_$orderId")
                .build()
            // With KEEP, calling schedule again for an order whose work is still pending leaves
            // the original request, so the 48-hour timer is not reset and no duplicate is queued.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("reorder_$orderId", ExistingWorkPolicy.KEEP, request)
            Log.d(TAG, "Reorder nudge scheduled for orderId=$orderId in 48h")
        }
    }

    override suspend fun doWork(): Result {
        // A missing required key ends the work as a failure, which WorkManager does not retry, and
        // no notification is shown.
        val shopName      = inputData.getString(KEY_SHOP_NAME)   ?: return Result.failure()
        val firstItemName = inputData.getString(KEY_ITEM_NAME)   ?: return Result.failure()
        val shopOwnerUid  = inputData.getString(KEY_SHOP_UID)    ?: return Result.failure()
        val shopMarket    = inputData.getString(KEY_SHOP_MARKET) ?: ""

        showNotification(shopName, firstItemName, shopOwnerUid, shopMarket)
        return Result.success()
    }

    private fun showNotification(shopName: String, itemName: String, shopOwnerUid: String, shopMarket: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(ctx, ShopProductsActivity::class.java).apply {
            putExtra("SHOP_OWNER_UID", shopOwnerUid)
            putExtra("SHOP_NAME", shopName)
            putExtra("MARKET", shopMarket)
            // CLEAR_TOP removes activities above an existing ShopProductsActivity in the task
            // instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The same value serves as PendingIntent request code and notification id, so a later
        // nudge for the same shop replaces the earlier one rather than adding a second.
        val requestCode = shopOwnerUid.hashCode() // stable, not random
        val pi = PendingIntent.getActivity(ctx, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val body = "Reserve again from $shopName — one tap away."
        val notif = NotificationCompat.Builder(ctx, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Running low on $itemName? 🛒")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pi)
            .build()
        // Posting again with the same id updates the notification already on screen for that shop.
        nm.notify(requestCode, notif)
        Log.d(TAG, "Reorder nudge shown for orderId item=$itemName shop=$shopName")
    }
}

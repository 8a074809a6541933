/*
 * Posts a stock-review notification from a background job unless a stored owner-visit timestamp is
 * under a day old. schedule registers one unique periodic request under a fixed name; WorkManager
 * later calls doWork, which reads that timestamp from shared preferences and calls
 * showNotification only when it is stale. The preference file name and key are public so other
 * code can write the timestamp that doWork reads. doWork returns success on both paths, so the job
 * is not retried.
 */
package com.bralaza.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Weekly inventory-reconciliation nudge for shop owners.
 *
 * Runs every 7 days via WorkManager. Shows a notification
 * ONLY if the owner has not opened the dashboard in the last 24 h.
 */
class WeeklyReconciliationWorker(
    private val ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    companion object {
        private const val TAG = "WeeklyReconciliation"
        private const val WORK_NAME = "weekly_reconciliation"
        /**
         * One id serves as both the notify id and the PendingIntent request code, so each new
         * nudge replaces the previous one instead of stacking.
         */
        private const val NOTIF_ID = 9001
        const val PREFS_NAME = "BralaZaPrefs"
        const val PREF_LAST_OWNER_OPEN = "lastShopOwnerHomeVisit"

        /** Enqueue the periodic worker, keeping an already enqueued one. Safe to call multiple times. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<WeeklyReconciliationWorker>(7, TimeUnit.DAYS).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, // Keep existing work if already enqueued
                request
            )
            Log.d(TAG, "Weekly reconciliation worker scheduled")
        }
    }

    override suspend fun doWork(): Result {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as 0, so an owner with no recorded visit always gets the nudge. The
        // window is 86,400,000 ms: a visit 23 h ago skips, 25 h ago notifies.
        val lastVisit = prefs.getLong(PREF_LAST_OWNER_OPEN, 0L)
        val now = System.currentTimeMillis()

        // If owner opened dashboard in the last 24 h → skip nudge
        if (now - lastVisit < 24 * 60 * 60 * 1000L) {
            Log.d(TAG, "Owner opened app within 24h — skipping reconciliation nudge")
            return Result.success()
        }

        showNotification()
        return Result.success()
    }

    private fun showNotification() {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(ctx, ProductListActivity::class.java).apply {
            // NEW_TASK is needed because the activity is started from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            ctx, NOTIF_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setContentTitle("Time to check your stock 📦")
            .setContentText("Review your inventory and mark items as verified to keep customers informed.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Review your inventory and mark items as verified to keep customers informed."
            ))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        nm.notify(NOTIF_ID, notif)
        Log.d(TAG, "Weekly reconciliation notification shown")
    }
}

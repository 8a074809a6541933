/*
 * Runs a background check that loads the signed-in user's reservations from Firebase Realtime
 * Database and passes them to ReservationExpiry.checkAndExpire. The companion starts the worker
 * either once or as a unique 15-minute periodic job, and WorkManager then calls doWork. doWork
 * reads the owner index and then the customer index for the current uid through fetchRequests.
 * fetchRequests turns a one-shot database listener into a suspending call, so the two reads run
 * one after the other. Each return path in doWork reports success, so WorkManager never retries a
 * run.
 */
package com.bralaza.app

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * Background periodic worker that checks the signed-in user's reservations for expiry
 * every 15 minutes via ReservationExpiry.
 */
class PeriodicExpiryWorker(
    private val ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    companion object {
        private const val TAG = "PeriodicExpiryWorker"
        private const val WORK_NAME = "periodic_expiry_check"

        /** Enqueue a one-time expiry check. */
        fun runOnce(context: Context) {
            // This request is not unique, so each call enqueues a separate run even when one is
            // already pending.
            val request = OneTimeWorkRequest.Builder(PeriodicExpiryWorker::class.java).build()
            WorkManager.getInstance(context).enqueue(request)
            Log.d(TAG, "One-shot expiry check triggered")
        }

        /** Enqueue a unique periodic work request. Safe to call repeatedly (KEEP policy). */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(PeriodicExpiryWorker::class.java, 15, TimeUnit.MINUTES)
                .build()
            // With KEEP, a job already queued under the same name stays and this request is
            // dropped, so repeated calls do not reset the 15-minute schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
            Log.d(TAG, "Periodic expiry worker scheduled (15-min interval)")
        }
    }

    override suspend fun doWork(): Result {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user there is no uid path to read, and the run ends as success rather
        // than failure so it is not retried.
        if (uid.isNullOrEmpty()) {
            Log.d(TAG, "No logged-in user — skipping expiry run")
            return Result.success()
        }

        val db = FirebaseDatabase.getInstance()
        val requests = mutableListOf<ShopRequest>()

        // Load reservations where user is the owner
        val ownerRef = db.getReference("requests_by_owner").child(uid)
        requests += fetchRequests(ownerRef)

        // Load reservations where user is the customer
        val customerRef = db.getReference("requests_by_customer").child(uid)
        // Both reads are appended to one list without de-duplication, so a request indexed under
        // both paths is passed on twice.
        requests += fetchRequests(customerRef)

        if (requests.isEmpty()) {
            Log.d(TAG, "No requests found for uid=$uid")
            return Result.success()
        }

        Log.d(TAG, "Checking ${requests.size} request(s) for uid=$uid")
        ReservationExpiry.checkAndExpire(requests, ctx)
        return Result.success()
    }

    private suspend fun fetchRequests(ref: com.google.firebase.database.DatabaseReference): List<ShopRequest> =
        suspendCancellableCoroutine { cont ->
            val listener = object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val list = snapshot.children.mapNotNull { it.getValue(ShopRequest::class.java) }
                    cont.resume(list)
                }
                override fun onCancelled(error: DatabaseError) {
                    Log.w(TAG, "fetchRequests cancelled: ${error.message}")
                    // A read error resumes with an empty list instead of throwing, so one failed
                    // path still leaves the other path's results usable.
                    cont.resume(emptyList())
                }
            }
            ref.addListenerForSingleValueEvent(listener)
            // If the worker's coroutine is cancelled before data arrives, the listener is detached
            // so it cannot resume a finished continuation.
            cont.invokeOnCancellation { ref.removeEventListener(listener) }
        }
}

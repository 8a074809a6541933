package com.bralaza.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.Futures
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** Shared steps of the Robolectric tests: state reset, sign-in, database reads and writes. */
object TestSupport {

    /** Runs what is queued on the main looper (listener callbacks, task results). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the looper clock forward, so callbacks posted with a delay of up to that many seconds
     * run.
     */
    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Empties the in-memory database, signs out and clears the shop session between tests. */
    fun reset() {
        // Removing the root clears every path at once.
        FirebaseDatabase.getInstance().reference.removeValue()
        FirebaseAuth.getInstance().signOut()
        ShopSession.clear()
        // Lets the removal and any callbacks still queued run before the next test reads anything.
        idle()
    }

    /** The sign-in intent's result as Google sign-in would give it for this account. */
    fun accountResult(uid: String, name: String = "User $uid", email: String = "$uid@example.com"): Intent =
        Intent().putExtra("id", uid).putExtra("name", name).putExtra("email", email)

    /** Signs in to Firebase Auth with a Google account, as AuthActivity does after the account picker. */
    fun signIn(uid: String, name: String = "User $uid") {
        // `.result` throws if the task failed. An intent carrying an "id" extra gives an account.
        val account = GoogleSignIn.getSignedInAccountFromIntent(accountResult(uid, name)).result
        // The sign-in result is posted to the main looper, so getCurrentUser() stays null until
        // idle() runs it.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
        idle()
    }

    fun ref(path: String): DatabaseReference = FirebaseDatabase.getInstance().getReference(path)

    fun write(path: String, value: Any?) {
        // A null value deletes the path.
        ref(path).setValue(value)
        // Delivers the write to listeners before the caller checks the screen.
        idle()
    }

    /** The value stored at path, as the database client returns it (maps, Long, Double, String ...). */
    fun read(path: String): Any? {
        // The task completes only on the main looper. Reading `result` before idle() would throw.
        val task: Task<com.google.firebase.database.DataSnapshot> = ref(path).get()
        idle()
        return task.result.value
    }

    /** The activity class that [activity] started last, or null. */
    fun startedFrom(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /** Every text shown in [view] and the views inside it, in layout order. */
    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Lays the list out so its rows are bound, and returns the rows' views. */
    fun rows(rv: RecyclerView): List<View> {
        // The list is laid out at exactly 1080×4000. Rows that fall below that height are not
        // bound, and the `!!` below then throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The text that the TextView [id] inside this view or activity shows. */
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The dialog shown last, as an AlertDialog. */
    fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Parameters for running a worker's doWork() directly, outside WorkManager's queue. */
    fun workerParameters(input: Data = Data.EMPTY) = WorkerParameters(UUID.randomUUID(), input, emptyList(),
        WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, WorkManagerTaskExecutor(Runnable::run),
        WorkerFactory.getDefaultWorkerFactory(), ProgressUpdater { _, _, _ -> Futures.immediateVoidFuture() },
        ForegroundUpdater { _, _, _ -> Futures.immediateVoidFuture() })
}

package com.bralaza.app

import com.google.android.gms.tasks.OnFailureListener
import kotlin.jvm.internal.Ref

/**
 * Failure callback for saving one bulk item, as the activity's own lambda: counts it down in
 * remaining and up in failed, and after the last item reports the total to onAllSaved.
 */
class BulkVoiceAddFailureListener(
    private val total: Int,
    private val activity: BulkVoiceAddActivity,
    private val remaining: Ref.IntRef,
    private val failed: Ref.IntRef
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        remaining.element--
        failed.element++
        if (remaining.element == 0) activity.onAllSaved(total, failed.element)
    }
}

package com.bralaza.app

import com.google.android.gms.tasks.OnFailureListener
import kotlin.jvm.internal.Ref

/**
 * Failure callback for saving one bulk item, as the activity's own lambda: counts it down in the
 * first counter and as failed in the second, and after the last item reports to onAllSaved, with
 * itemIndex holding the item total.
 */
class BulkVoiceAddFailureListener(
    private val itemIndex: Int,
    private val activity: BulkVoiceAddActivity,
    private val firstCounter: Ref.IntRef,
    private val secondCounter: Ref.IntRef
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        firstCounter.element--
        secondCounter.element++
        if (firstCounter.element == 0) activity.onAllSaved(itemIndex, secondCounter.element)
    }
}

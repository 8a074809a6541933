package com.bralaza.app

import com.google.android.gms.tasks.OnFailureListener
import kotlin.jvm.internal.Ref

/**
 * Failure callback for saving one bulk item; hands its index, the activity and both shared
 * counters to onSaveFailed.
 */
class BulkVoiceAddFailureListener(
    private val itemIndex: Int,
    private val activity: BulkVoiceAddActivity,
    private val firstCounter: Ref.IntRef,
    private val secondCounter: Ref.IntRef
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        BulkVoiceAddActivity.onSaveFailed(firstCounter, secondCounter, activity, itemIndex, e)
    }
}

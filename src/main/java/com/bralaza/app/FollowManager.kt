/*
 * Manages follows as entries at follows/<shopUid>/<customerUid> in Realtime Database and reports
 * results through callbacks. Each callback is attached only to the success listener, so when a
 * read fails the caller is never called back. Writes are started but not awaited.
 */
package com.bralaza.app

import com.google.firebase.database.FirebaseDatabase

object FollowManager {

    private val db = FirebaseDatabase.getInstance()

    /**
     * Counts the direct child keys under the shop's node, so a shop with no follows reports 0.
     */
    fun getFollowerCount(shopUid: String, onResult: (Int) -> Unit) {
        db.getReference("follows").child(shopUid)
            .get()
            .addOnSuccessListener { snap ->
                onResult(snap.childrenCount.toInt())
            }
    }

    fun isFollowing(shopUid: String, customerUid: String, onResult: (Boolean) -> Unit) {
        db.getReference("follows").child(shopUid).child(customerUid)
            .get()
            .addOnSuccessListener { snap ->
                onResult(snap.exists())
            }
    }

    /**
     * Reads the follower list once and pushes one notification per follower under
     * notifications/<followerUid> with a generated key. Each follower's timestamp is taken
     * separately inside the loop.
     */
    fun notifyFollowers(shopUid: String, shopName: String, announcement: String) {
        db.getReference("follows").child(shopUid)
            .get()
            .addOnSuccessListener { snap ->
                for (followerSnap in snap.children) {
                    val followerUid = followerSnap.key ?: continue
                    val notifMap = mapOf(
                        "type" to "announcement",
                        "shopUid" to shopUid,
                        "shopName" to shopName,
                        "message" to announcement,
                        "timestamp" to System.currentTimeMillis(),
                        "read" to false
                    )
                    db.getReference("notifications").child(followerUid)
                        .push()
                        .setValue(notifMap)
                }
            }
    }

    /**
     * Reads the entry and then flips it: an existing entry is removed and reports false, otherwise
     * it is set to true and reports true. The callback fires right away, before the write
     * finishes.
     */
    fun toggle(shopUid: String, customerUid: String, onResult: (Boolean) -> Unit) {
        val ref = db.getReference("follows").child(shopUid).child(customerUid)
        ref.get().addOnSuccessListener { snap ->
            if (snap.exists()) {
                ref.removeValue()
                onResult(false)
            } else {
                ref.setValue(true)
                onResult(true)
            }
        }
    }
}

package com.bralaza.app

import com.google.firebase.auth.FirebaseAuth

/**
 * Client-side check whether the signed-in user is an admin.
 */
object AdminGate {

    // UIDs of the accounts that count as admins.
    private val ADMIN_UIDS = setOf(
        "ADMIN_UID_PLACEHOLDER_1",
        "ADMIN_UID_PLACEHOLDER_2"
    )

    /** Returns true if the currently-signed-in user is an admin. */
    fun isAdmin(): Boolean {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // A signed-out user, whose uid is null, is never an admin.
        return uid != null && uid in ADMIN_UIDS
    }
}

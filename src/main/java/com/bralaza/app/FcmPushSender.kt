package com.bralaza.app

import com.google.firebase.database.FirebaseDatabase
import fcm.FcmServer

/**
 * Sends a push to a user through FCM, to the token that ScnMessagingService.onNewToken saved
 * under users/{uid}/fcmToken. Callers don't wait: a user without a token gets nothing.
 */
object FcmPushSender {

    fun sendToUser(uid: String, title: String, body: String, data: Map<String, String> = emptyMap()) {
        // An empty uid names no user, so nothing is read.
        if (uid.isEmpty()) return
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("fcmToken").get()
            .addOnSuccessListener { snapshot ->
                val token = snapshot.getValue(String::class.java)
                // With no token saved the user gets nothing, and no error reaches the caller.
                if (!token.isNullOrEmpty()) FcmServer.send(token, title, body, data)
            }
    }
}

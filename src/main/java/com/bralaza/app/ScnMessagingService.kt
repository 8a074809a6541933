/*
 * Receives Firebase Cloud Messaging callbacks. An incoming push takes its title and body from the
 * notification payload or else from the data map, is shown through NotificationHelper as either a
 * chat or an order notification depending on the data's type, and then calls
 * PeriodicExpiryWorker.runOnce. A refreshed token is stored under the signed-in user's record.
 */
package com.bralaza.app

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ScnMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A message with no title in either place returns here, so no notification is shown and
        // the worker is not run.
        val title = message.notification?.title ?: message.data["title"] ?: return
        val body  = message.notification?.body  ?: message.data["body"]  ?: ""
        // Any type other than "chat", including a missing one, takes the order branch.
        val type  = message.data["type"] ?: "order"

        if (type == "chat") {
            val chatId    = message.data["chatId"]    ?: ""
            val senderUid = message.data["senderUid"] ?: ""
            val senderName= message.data["senderName"] ?: title
            NotificationHelper.showChat(
                applicationContext, title, body, chatId, senderUid, senderName)
        } else {
            val orderId = message.data["orderId"] ?: ""
            NotificationHelper.showPublic(applicationContext, title, body, orderId)
        }

        PeriodicExpiryWorker.runOnce(applicationContext)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Save new FCM token to DB
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        FirebaseDatabase.getInstance().getReference("users")
            .child(uid).child("fcmToken").setValue(token)
    }
}

package com.bralaza.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * Notifications are posted to CHANNEL_ID or CHAT_CHANNEL_ID, so the matching create method must
 * have run first for them to appear on API 26 and above.
 */
object NotificationHelper {

    const val CHANNEL_ID = "scn_orders"

    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_push_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.notif_push_channel_desc)
            enableVibration(true)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Sends all of:
     *  1. A OS push notification via NotificationManager (works immediately).
     *  2. Writes to Firebase /notifications/{toUid} for the in-app inbox list.
     *  3. An FCM push to the recipient.
     */
    fun send(
        context: Context,
        toUid: String,
        title: String,
        message: String,
        orderId: String,
        shopName: String,
        type: String = "order_update"
    ) {
        // Write to Firebase inbox (best-effort)
        writeToFirebase(toUid, title, message, orderId, shopName, type)
        // Show OS push notification immediately
        showOsNotification(context, title, message, orderId)
        // Push via FCM to the recipient
        FcmPushSender.sendToUser(
            toUid,
            title,
            message,
            mapOf("orderId" to orderId, "shopName" to shopName, "type" to type)
        )
    }

    /**
     * Shows only the OS notification.
     * Does NOT write to Firebase.
     */
    fun showPublic(context: Context, title: String, message: String, orderId: String) {
        // Nothing is written to the inbox and no FCM push is sent; only this device shows the
        // notification.
        showOsNotification(context, title, message, orderId)
    }

    /** Shows the signed-in user's unread notifications on [badge], as both home screens do. */
    fun refreshUnreadBadge(badge: TextView) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        FirebaseDatabase.getInstance().getReference("notifications").child(uid).get()
            .addOnSuccessListener { snap ->
                val unread = snap.children.count { child ->
                    child.child("read").getValue(Boolean::class.java) != true
                }
                if (unread > 0) {
                    badge.visibility = View.VISIBLE
                    // The badge caps its text at two characters, so 10 unread shows "9+" while 9
                    // shows "9".
                    badge.text = if (unread > 9) "9+" else unread.toString()
                } else {
                    badge.visibility = View.GONE
                }
            }
    }

    const val CHAT_CHANNEL_ID = "scn_chat"

    /**
     * Unlike the order channel, the name and description here are fixed strings, not string
     * resources.
     */
    fun createChatChannel(context: Context) {
        val channel = NotificationChannel(
            CHAT_CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "New chat messages from shops and customers"
            enableVibration(true)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Shows a notification for a new chat message.
     * Opens ChatActivity when tapped.
     */
    fun showChat(
        context: Context,
        title: String,
        body: String,
        chatId: String,
        senderUid: String,
        senderName: String
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, ChatActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("chatId",    chatId)
            putExtra("otherUid",  senderUid)
            putExtra("otherName", senderName)
            putExtra("chatType",  "order")
        }
        // The request code uses the chat's hash so each chat keeps its own PendingIntent with its
        // own extras.
        val pi = PendingIntent.getActivity(
            context, chatId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Keyed by chatId.hashCode(), so each chat shows only its latest message and a new one
        // replaces the previous notification.
        nm.notify(chatId.hashCode(), notification)
    }

    private fun showOsNotification(context: Context, title: String, message: String, orderId: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, CustomerRequestsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("ORDER_ID", orderId)
        }
        // The request code matches the notify id, and with FLAG_UPDATE_CURRENT a later intent for
        // the same order overwrites the extras of the earlier PendingIntent instead of adding a
        // second one.
        val pi = PendingIntent.getActivity(
            context, orderId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The id is orderId.hashCode(), so a later notification for the same order replaces the
        // earlier one rather than stacking; distinct orders whose hashes collide also replace each
        // other.
        nm.notify(orderId.hashCode(), notification)
    }

    private fun writeToFirebase(
        toUid: String,
        title: String,
        message: String,
        orderId: String,
        shopName: String,
        type: String
    ) {
        val notifRef = FirebaseDatabase.getInstance().getReference("notifications").child(toUid)
        // push() generates the key locally; if it is null the write is skipped and nothing is
        // reported to the caller.
        val key = notifRef.push().key ?: return
        val item = NotificationItem(
            notifId   = key,
            type      = type,
            title     = title,
            message   = message,
            orderId   = orderId,
            shopName  = shopName,
            timestamp = System.currentTimeMillis(),
            read      = false
        )
        // The completion result is never checked, so a failed write is silent; the item's notifId
        // repeats the child key so a read item carries its own path.
        notifRef.child(key).setValue(item)
    }
}

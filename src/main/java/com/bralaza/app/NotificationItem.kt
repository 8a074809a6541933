package com.bralaza.app

/**
 * Every field has a default so Firebase can deserialize it without arguments.
 */
data class NotificationItem(
    val notifId: String = "",
    val type: String = "order_update",
    val title: String = "",
    val message: String = "",
    val orderId: String = "",
    val shopName: String = "",
    val timestamp: Long = 0L,
    val read: Boolean = false
)

package com.bralaza.app

/**
 * A customer's rating of a shop, stored under reviews/{shopOwnerUid}. Every field has a default so
 * Firebase can build it without arguments.
 */
data class Review(
    val customerUid: String = "",
    val customerName: String = "",
    val orderId: String = "",
    val rating: Double = 0.0,
    val comment: String = "",
    val timestamp: Long = 0L
)

/*
 * Holds one customer's order request to a shop: its status, total, cart items, notes, hold and
 * extension timings, pickup quantities and reservation code. Every property has a default, so the
 * class gets the no-argument constructor that Firebase Realtime Database needs when it maps stored
 * records back into objects.
 */
package com.bralaza.app

import com.google.firebase.database.IgnoreExtraProperties

/**
 * When a stored record has keys with no matching property here, Firebase skips them instead of
 * logging warnings during mapping.
 */
@IgnoreExtraProperties
data class ShopRequest(
    val orderId: String = "",
    val shopOwnerUid: String = "",
    val customerUid: String = "",
    val shopName: String = "",
    val customerName: String = "",
    val status: String = "PENDING",
    val total: Double = 0.0,
    val timestamp: Long = 0,
    val items: List<CartItem> = emptyList(),
    val customerNote: String = "",
    val validUntil: Long = 0,
    val statusTimestamps: Map<String, Long> = emptyMap(),
    val customerRequestedMinutes: Int = 0,
    val ownerHoldMinutes: Int = 0,
    val acceptedAt: Long = 0,
    val extensionRequested: Boolean = false,
    val extensionRequestedAt: Long = 0,
    val extensionMinutesRequested: Int = 0,
    val extensionCount: Int = 0,
    val extensionStatus: String = "",
    val rejectionReason: String = "",
    val actualQtyPickedUp: Map<String, Int> = emptyMap(),
    val cancelledWithinWindow: Boolean = false,
    val responseTimeMs: Long = 0,
    val reservationCode: String = ""
)

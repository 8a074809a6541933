package com.bralaza.app

/**
 * Every property has a default and is var, so Firebase can build it through a no-arg constructor.
 * availableStock 0 means the quantity is uncapped.
 */
data class CartItem(
    var productId: String = "",
    var productName: String = "",
    var price: Double = 0.0,
    var qty: Int = 0,

    // Unit of measure, defaults to pcs
    var unit: String = "pcs",

    /** Seller's Firebase UID */
    var shopOwnerUid: String = "",
    /** Shop display name */
    var shopName: String = "",
    /** Market key of the shop */
    var market: String = "",
    /** Stock available when item was added; used to cap the quantity */
    var availableStock: Int = 0
)

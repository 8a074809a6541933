/*
 * Holds one product's display, stock and shop data for the product sheet and the cart. Every
 * property has a default, so an instance can be built with no arguments.
 */
package com.bralaza.app

data class ProductResult(
    var name: String = "",
    var price: Double = 0.0,
    var qty: Int = 0,
    var unit: String = "pcs",
    var imageUrl: String = "",
    var category: String = "General",
    var discountPercent: Int = 0,
    var available: Boolean = true,
    var restockExpected: String = "",
    var productId: String = "",   // needed for cart demand count
    var shopOwnerUid: String = "",
    var shopName: String = "",
    var market: String = "",
    var distance: Double = 0.0
)

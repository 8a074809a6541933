/*
 * Holds one shop's listing data in mutable fields, each with a default, so any of them can be left
 * unset; ShopAdapter reads its fields to draw a row.
 */
package com.bralaza.app

data class Shop(
    var uid: String = "",
    var name: String = "",
    var market: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var distance: Double = 0.0,
    var imageUrl: String = "",
    var avgRating: Float = 0f,
    var reviewCount: Int = 0,
    var isOpen: Boolean = true,
    var openTime: String = "",
    var closeTime: String = "",
    var phone: String = "",
    var announcement: String = "",
    var foundingMember: Boolean = false,
    var shopStatus: String = "LIVE"
)

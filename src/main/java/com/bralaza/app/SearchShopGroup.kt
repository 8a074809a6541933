package com.bralaza.app

// ─────────────────────────────────────────
// Data model — one group per shop
// ─────────────────────────────────────────
data class SearchShopGroup(
    val shopOwnerUid  : String,
    val shopName      : String,
    val market        : String,
    val distance      : Double,
    val avgRating     : Float,
    val reviewCount   : Int,
    val isOpen        : Boolean,
    val imageUrl      : String,
    val products      : List<ProductResult>
)

package com.bralaza.app

object UnitHelper {

    val UNITS = listOf("pcs", "kg", "g", "L", "mL", "bag", "pack", "box", "dozen")

    /** ₹250 / kg */
    fun priceLabel(price: Double, unit: String) = "${formatPrice(price)} / $unit"

    /** 40 kg */
    fun stockLabel(qty: Int, unit: String) = "$qty $unit"

    /** ₹250 (strips .0) */
    fun formatPrice(price: Double): String {
        // Whole numbers drop the decimal: 250.0 prints as ₹250, while 12.5 stays ₹12.5.
        return if (price == price.toLong().toDouble())
            "₹${price.toLong()}"
        else
            "₹$price"
    }

    /** Threshold below which item is "Low Stock" for its unit */
    fun lowStockThreshold(unit: String) =
        if (unit in listOf("pcs", "pack", "box", "dozen")) 10 else 5

    /** 3 kg */
    fun cartQtyLabel(qty: Int, unit: String) = "$qty $unit"
}

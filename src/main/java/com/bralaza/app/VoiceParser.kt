/*
 * Turns a spoken shopping phrase in English, romanized Hindi or Devanagari into an item name,
 * price, quantity and unit. parseBulk splits the raw text into pieces, reSegment splits each piece
 * again where a new item starts after a price, and parse reads each resulting piece. parse
 * lowercases and tokenizes the piece, then runs a price pass, a quantity-and-unit pass and a
 * bare-number fallback. These passes share a set of consumed word indices, so each word is claimed
 * at most once. Words left over that are not marker words form the name.
 */
package com.bralaza.app

object VoiceParser {

    /**
     * A zero or empty field means that part was not found in the text.
     */
    data class VoiceResult(
        val name: String = "",
        val price: Double = 0.0,
        val qty: Int = 0,
        val unit: String = ""
    )

    /**
     * Maps a spoken unit word to its canonical unit. Single letters such as "l" and "g", and "no",
     * are also keys, so "5 l" gives 5 L and "2 no" gives 2 pcs.
     */
    private val unitAliases = mapOf(
        "kilo" to "kg", "kilogram" to "kg", "kilograms" to "kg", "kg" to "kg",
        "gram" to "g", "grams" to "g", "grm" to "g", "gm" to "g", "graam" to "g", "g" to "g",
        "litre" to "L", "liter" to "L", "litres" to "L", "liters" to "L", "ltr" to "L", "l" to "L",
        "ml" to "mL", "millilitre" to "mL", "milliliter" to "mL", "millilitres" to "mL", "milliliters" to "mL",
        "packet" to "pack", "packets" to "pack", "pkt" to "pack", "pack" to "pack",
        "pouch" to "pack", "pouches" to "pack",
        "piece" to "pcs", "pieces" to "pcs", "pcs" to "pcs", "pc" to "pcs",
        "nag" to "pcs", "nags" to "pcs", "nos" to "pcs", "no" to "pcs",
        "dozen" to "dozen", "darjan" to "dozen", "darjin" to "dozen", "darhzan" to "dozen",
        "box" to "box", "boxes" to "box", "bag" to "bag", "bags" to "bag",
        "bori" to "bag", "boree" to "bag", "goni" to "bag", "gonee" to "bag",
        "किलो" to "kg", "किलोग्राम" to "kg",
        "ग्राम" to "g",
        "लीटर" to "L", "लिटर" to "L",
        "मिलीलीटर" to "mL",
        "पैकेट" to "pack", "पैकिट" to "pack",
        "पीस" to "pcs", "नग" to "pcs",
        "दर्जन" to "dozen",
        "बोरी" to "bag", "बोरा" to "bag", "गोनी" to "bag", "कुंतल" to "bag",
        "डिब्बा" to "box", "बॉक्स" to "box"
    )

    /**
     * Only the listed Hindi number words are recognized, so a phrase such as "पच्चीस" is not
     * treated as a number. These values serve both as prices and as quantities.
     */
    private val hindiWordNumbers = mapOf(
        "एक" to 1, "दो" to 2, "तीन" to 3, "चार" to 4, "पाँच" to 5,
        "पांच" to 5, "छह" to 6, "छ" to 6, "सात" to 7, "आठ" to 8,
        "नौ" to 9, "दस" to 10, "ग्यारह" to 11, "बारह" to 12,
        "पंद्रह" to 15, "बीस" to 20, "पचास" to 50, "सौ" to 100
    )

    /**
     * Words that mark the number just before them as a price, as in "50 rupaye" or "40 ka". "rs"
     * and "inr" also appear in priceBeforeNum, so they count on either side of the number.
     */
    private val priceAfterNum = setOf(
        "ka", "ke", "ki", "rs", "inr",
        "rupay", "rupaye", "rupayee", "rupee", "rupees", "rupaiye", "rupaiya",
        "daam", "dam", "daame", "rate", "wala", "waala", "mein", "me", "pe",
        "price", "cost",
        "की", "का", "के",
        "रुपए", "रुपये", "रुपया", "दाम", "भाव", "रेट", "में", "मे", "पर", "पे", "वाला", "वाली"
    )
    private val priceBeforeNum = setOf("rs", "inr", "₹")

    // Splits a segment into separate items: once a price has been seen, the next plain word starts a new item.
    private fun reSegment(segment: String): List<String> {
        // Tokenizes the same way parse does but without lowercasing. A segment of fewer than four
        // words is returned unchanged.
        val words = segment.replace("₹", " ₹ ").replace(",", "").trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        if (words.size < 4) return listOf(segment)

        val priceWords = priceAfterNum + priceBeforeNum
        val subs = mutableListOf<MutableList<String>>()
        var cur = mutableListOf<String>()
        subs.add(cur)
        var sawPrice = false

        for (i in words.indices) {
            val w = words[i]
            val prev = if (i > 0) words[i - 1] else ""

            // A new item starts at the first plain word after a price. For "chawal 50 rupaye dal
            // 40 rupaye", "rupaye" after 50 sets sawPrice, so "dal" opens a new item and the
            // result is "chawal 50 rupaye" and "dal 40 rupaye". Numbers, markers and units never
            // start a new item.
            if (sawPrice && w.toDoubleOrNull() == null && hindiWordNumbers[w] == null &&
                !priceWords.contains(w) && !unitAliases.containsKey(w) && w != "₹" &&
                cur.isNotEmpty()) {
                cur = mutableListOf()
                subs.add(cur)
                sawPrice = false
            }

            cur.add(w)

            val isNumber = w.toDoubleOrNull() != null
            val isHindiNumber = hindiWordNumbers[w] != null
            val prevIsNumber = prev.toDoubleOrNull() != null || hindiWordNumbers[prev] != null

            // A number counts as a price when it follows a price word or "₹".
            if ((isNumber || isHindiNumber) && (priceWords.contains(prev) || prev == "₹")) sawPrice = true
            // The marker-after-number form, such as "50 rupaye", also counts as a price.
            if (priceAfterNum.contains(w) && prevIsNumber) sawPrice = true
        }

        // Each sub-item is rejoined with single spaces, so the commas removed above stay removed.
        return subs.filter { it.isNotEmpty() }.map { it.joinToString(" ") }
    }

    fun parse(rawText: String): VoiceResult {
        // "₹" is padded so it stands as its own word. Commas are removed, so "1,000" reads as
        // 1000. A "." that is not a decimal point becomes a separate word, which the name filter drops.
        val text = rawText.lowercase()
            .replace("₹", " ₹ ")
            .replace(",", "")
            .replace(Regex("(?<!\\d)\\.|\\.(?!\\d)"), " . ")
        // Splits a number glued to a price suffix, so "50rs" becomes "50 rs" and "20rupaye"
        // becomes "20 rupaye". The suffix must end the word.
        val combined = Regex("(\\d+(?:\\.\\d+)?)(rs|ka|ki|ke|rupay[a-z]*)\\b").replace(text, "$1 $2")
        // Drops a "/" followed by letters, so "60/kg" becomes "60" and the per-unit part does not
        // become a unit.
        val cleaned = Regex("/[a-z]+").replace(combined, "").trim()
        val words = cleaned.split("\\s+".toRegex()).filter { it.isNotEmpty() }

        // Holds the word indices already claimed as price, quantity or unit. The name filter and
        // the fallback skip these indices.
        val consumed = mutableSetOf<Int>()
        var price = 0.0
        var qty = 0
        var unit = ""

        // First pass: find the price from currency markers and price words.
        var i = 0
        // Only the first price found is kept, because every branch checks that price is still 0.0.
        while (i < words.size) {
            val w = words[i]
            if (w == "₹" && i + 1 < words.size) {
                val num = words[i + 1].toDoubleOrNull()
                if (num != null && num > 0 && price == 0.0) {
                    price = num; consumed.add(i); consumed.add(i + 1); i += 2; continue
                }
            }
            if (w.startsWith("₹")) {
                val num = w.removePrefix("₹").toDoubleOrNull()
                if (num != null && num > 0 && price == 0.0) {
                    price = num; consumed.add(i); i++; continue
                }
            }
            // The lambda is evaluated only after num is known to be a positive number, because the
            // && condition stops earlier otherwise.
            val isPriceContext = {
                val prev = if (i > 0) words[i - 1] else ""
                val nxt = if (i < words.size - 1) words[i + 1] else ""
                priceAfterNum.contains(nxt) || priceBeforeNum.contains(prev)
            }
            val num = w.toDoubleOrNull()
            if (num != null && num > 0 && isPriceContext() && price == 0.0) {
                val nxt = if (i < words.size - 1) words[i + 1] else ""
                if (priceAfterNum.contains(nxt)) {
                    price = num; consumed.add(i); consumed.add(i + 1); i += 2; continue
                }
                val prev = if (i > 0) words[i - 1] else ""
                // The index is not advanced here. The next iteration revisits the same word, finds
                // price already set and then moves on.
                if (priceBeforeNum.contains(prev) && !consumed.contains(i - 1)) {
                    price = num; consumed.add(i); consumed.add(i - 1); continue
                }
            }
            val hnum = hindiWordNumbers[w]
            // Covers a Hindi number price such as "पचास रुपये".
            if (hnum != null && hnum > 0 && !consumed.contains(i)) {
                val nxt = if (i < words.size - 1) words[i + 1] else ""
                if (priceAfterNum.contains(nxt) && price == 0.0) {
                    price = hnum.toDouble(); consumed.add(i); consumed.add(i + 1); i += 2; continue
                }
            }
            i++
        }

        // Second pass: find quantity and unit among the remaining words.
        i = 0
        // A later number-unit pair overwrites qty and unit, so the last match in the text wins.
        while (i < words.size) {
            if (consumed.contains(i)) { i++; continue }
            val w = words[i]
            val nxt = if (i < words.size - 1) words[i + 1] else ""

            // Decimals are truncated toward zero, so "1.5 kg" gives qty 1 and unit kg.
            val qtyNum = (w.toDoubleOrNull()?.toInt()) ?: w.toIntOrNull()
            if (qtyNum != null && qtyNum > 0 && !consumed.contains(i)) {
                val u = unitAliases[nxt]
                if (u != null && !consumed.contains(i + 1)) {
                    qty = qtyNum; unit = u; consumed.add(i); consumed.add(i + 1); i += 2; continue
                }
            }

            val hqty = hindiWordNumbers[w]
            if (hqty != null && hqty > 0 && !consumed.contains(i)) {
                val u = unitAliases[nxt]
                if (u != null && !consumed.contains(i + 1)) {
                    qty = hqty; unit = u; consumed.add(i); consumed.add(i + 1); i += 2; continue
                }
                // A Hindi number with no unit after it is taken as the quantity only when it is
                // the last word.
                if (qty == 0 && nxt.isEmpty()) {
                    qty = hqty; consumed.add(i); i++; continue
                }
            }

            // Handles a number glued to a unit, as in "5kg" giving 5 kg or "500gm" giving 500 g.
            // Letters that are not a known unit are ignored.
            val combo = Regex("^(\\d+(?:\\.\\d+)?)([a-z]+)$").find(w)
            if (combo != null && !consumed.contains(i)) {
                val q = combo.groupValues[1].toDoubleOrNull()?.toInt() ?: 0
                val u = unitAliases[combo.groupValues[2]]
                if (q > 0 && u != null) {
                    qty = q; unit = u; consumed.add(i); i++; continue
                }
            }
            i++
        }

        // Fall back to bare numbers: the first is the price, the second the quantity.
        val remaining = (0 until words.size).filter { !consumed.contains(it) }
        val nums = remaining.mapNotNull { idx ->
            val n = words[idx].toDoubleOrNull()
            if (n != null && n > 0) Pair(idx, n) else null
        }
        // In "aloo 30 2" nothing was found earlier, so price becomes 30 and qty becomes 2. The
        // order of the words decides which number is which.
        if (price == 0.0 && qty == 0 && nums.size >= 2) {
            price = nums[0].second; qty = nums[1].second.toInt()
            consumed.add(nums[0].first); consumed.add(nums[1].first)
        } else if (price == 0.0 && nums.size == 1) {
            price = nums[0].second; consumed.add(nums[0].first)
        } else if (qty == 0 && nums.size == 1) {
            qty = nums[0].second.toInt(); consumed.add(nums[0].first)
        }

        // Number words that no step claimed, such as a third bare number, remain in the name.
        val nameWords = (0 until words.size)
            .filter { !consumed.contains(it) &&
                !priceAfterNum.contains(words[it]) &&
                !priceBeforeNum.contains(words[it]) &&
                !unitAliases.containsKey(words[it]) &&
                !hindiWordNumbers.containsKey(words[it]) &&
                words[it] != "₹" && words[it] != "." }
            .map { words[it] }

        var name = nameWords.joinToString(" ").trim()
        // Only the first character is uppercased, and the rest of the name keeps the lowercasing
        // from above.
        if (name.isNotEmpty()) name = name[0].uppercaseChar() + name.substring(1)

        return VoiceResult(name, price, qty, unit)
    }

    fun parseBulk(rawText: String): List<VoiceResult> {
        // Items are separated by commas (not one between digits, as in "1,000"), "aur" or "next"
        // as whole words, in any case. Pieces of one character or less are dropped.
        val parts = rawText.split(Regex("(?<!\\d),|,(?!\\d)|\\baur\\b|\\bnext\\b", RegexOption.IGNORE_CASE))
            .map { it.trim() }
            .filter { it.length > 1 }
        // Results with an empty name are dropped, for example a piece that held only a price and a
        // quantity.
        return parts.flatMap { reSegment(it) }.map { parse(it) }
            .filter { it.name.isNotEmpty() }
    }
}

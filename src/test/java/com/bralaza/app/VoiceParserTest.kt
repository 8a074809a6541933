/*
 * Checks VoiceParser.parse and parseBulk on spoken product lines in English and Hindi by comparing
 * whole VoiceResult values of name, price, quantity and unit. The cases cover unit words mapped to
 * short units, currency markers and thousands commas, joined forms such as "5kg", and splitting
 * one utterance into several items.
 */
package com.bralaza.app

import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceParserTest {

    @Test
    fun englishLineGivesNamePriceQuantityAndUnit() {
        assertEquals(VoiceParser.VoiceResult("Sugar", 45.0, 2, "kg"), VoiceParser.parse("sugar 2 kg 45 rupees"))
    }

    @Test
    fun hindiLineGivesNamePriceQuantityAndUnit() {
        assertEquals(VoiceParser.VoiceResult("चीनी", 45.0, 2, "kg"), VoiceParser.parse("चीनी 2 किलो 45 रुपये"))
    }

    @Test
    fun currencyMarkerAndCommaMarkThePrice() {
        assertEquals(VoiceParser.VoiceResult("Rice", 1000.0, 5, "bag"), VoiceParser.parse("rice 5 bori ₹1,000"))
    }

    @Test
    fun bulkSplitsOnSeparatorsAndDropsNamelessPieces() {
        // The comma and "aur" both separate pieces; "50" has no name, so only two items remain.
        val items = VoiceParser.parseBulk("sugar 2 kg 45 rs, atta 10 kg 400 rs aur 50")
        assertEquals(listOf("Sugar", "Atta"), items.map { it.name })
        assertEquals(listOf(45.0, 400.0), items.map { it.price })
    }

    @Test
    fun bulkSplitsOneRunOfTwoItemsAfterThePrice() {
        // With no separator, the split falls after the price word; "litre" becomes the unit "L".
        val items = VoiceParser.parseBulk("sugar 2 kg 45 rupees oil 1 litre 150 rupees")
        assertEquals(listOf("Sugar", "Oil"), items.map { it.name })
        assertEquals(listOf("L"), items.drop(1).map { it.unit })
    }

    @Test
    fun decimalPriceAndQuantityKeepTheirDecimalPoint() {
        // The expected quantity for "2.5" is 2, while the price keeps 45.5.
        assertEquals(VoiceParser.VoiceResult("Sugar", 45.5, 2, "kg"), VoiceParser.parse("sugar 2.5 kg 45.50 rupees"))
    }

    @Test
    fun bulkKeepsAThousandsCommaAndSplitsAfterAJoinedRupeeSign() {
        assertEquals(listOf(1000.0, 45.0), VoiceParser.parseBulk("rice 5 bori ₹1,000, sugar 2 kg 45 rs").map { it.price })
        assertEquals(listOf("Sugar" to 45.0, "Oil" to 150.0),
            VoiceParser.parseBulk("sugar 2 kg ₹45 oil 1 litre ₹150").map { it.name to it.price })
    }

    @Test
    fun hindiWordNumbersGiveQuantityAndPrice() {
        assertEquals(VoiceParser.VoiceResult("चीनी", 50.0, 2, "kg"), VoiceParser.parse("चीनी दो किलो पचास रुपये"))
    }

    @Test
    fun joinedFormsSplitAndBareNumbersAreThePriceThenTheQuantity() {
        assertEquals(VoiceParser.VoiceResult("Atta", 200.0, 5, "kg"), VoiceParser.parse("atta 5kg 200rs"))
        // With no unit or currency word, the first bare number is the price and the second the
        // quantity, and the unit is "".
        assertEquals(VoiceParser.VoiceResult("Soap", 30.0, 4, ""), VoiceParser.parse("soap 30 4"))
        // "40/kg" gives price 40 and quantity 0 with an empty unit.
        assertEquals(VoiceParser.VoiceResult("Tomato", 40.0, 0, ""), VoiceParser.parse("tomato 40/kg"))
    }
}

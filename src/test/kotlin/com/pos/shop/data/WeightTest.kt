/*
 * Checks the kilogram helpers: parsing text to whole grams, formatting grams back with three
 * decimals, and rounding weighed line totals.
 */
package com.pos.shop.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WeightTest {
    @Test
    fun kilogramsParseToWholeGrams() {
        assertEquals(1500, parseKgToGrams("1.5"))
        assertEquals(1500, parseKgToGrams("1,5"))
        // A comma before a later dot is read as a thousands separator, while in "1,5" above it is
        // the decimal mark.
        assertEquals(1_250_500, parseKgToGrams("1,250.5"))
        assertEquals(12_000, parseKgToGrams(" 12 "))
        assertEquals(0, parseKgToGrams("0", allowZero = true))
    }

    @Test
    fun malformedSignedZeroOverPreciseAndHugeWeightsAreRefused() {
        // The input is passed as the assertion message, so a failing case names itself.
        listOf("", "abc", "-1", "+1", "1.2345", "0", "0.000", "100001").forEach { assertNull(it, parseKgToGrams(it)) }
    }

    @Test
    fun gramsFormatAsKilograms() {
        assertEquals("1.500", formatGramsAsKg(1500))
        assertEquals("0.001", formatGramsAsKg(1))
        assertEquals("-0.250", formatGramsAsKg(-250))
    }

    @Test
    fun weightTotalsRoundHalfAwayFromZero() {
        // 19.99 × 0.250 kg = 4.9975, which rounds to 5.00. Below, −1999 cents × 250 g / 1000 =
        // −499.75, which becomes −500.
        assertEquals("5.00", weightLineTotal("19.99", 250))
        assertEquals("0.00", weightLineTotal("3.20", 0))
        assertEquals(-500L, weightLineTotalCents(-1999, 250))
    }
}

/*
 * Checks the calculation rules with no UI involved, comparing each result against fixed expected
 * values. It covers AdvancedSplitEngine's equal, percentage and share splits, and
 * CurrencyTravelService's conversion, formatting and summary text. It also covers how
 * RepeatInterval steps a date forward.
 */
package app.outset.sharedledger

import app.outset.sharedledger.currency.CurrencyTravelService
import app.outset.sharedledger.model.ExpenseShare
import app.outset.sharedledger.model.RepeatInterval
import app.outset.sharedledger.split.AdvancedSplitEngine
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpenseRulesTest {
    @Test
    fun splitsAlwaysAddUpToTheTotal() {
        // 1000 cents over three people gives 333 each with 1 cent left over, and that cent goes to
        // the first person in list order.
        assertEquals(listOf(334L, 333L, 333L), AdvancedSplitEngine.calculateEqual(1000, listOf("a", "b", "c")).map { it.cents })
        assertEquals(
            listOf(ExpenseShare("a", 333), ExpenseShare("b", 333), ExpenseShare("c", 334)),
            AdvancedSplitEngine.calculateFromPercentage(1000, linkedMapOf("a" to 33.3, "b" to 33.3, "c" to 33.4))
        )
        // Weights 1 and 2 give 333.3 and 666.7, which come out as 333 and 667, so the sum still
        // reaches 1000.
        assertEquals(listOf(333L, 667L), AdvancedSplitEngine.calculateFromShares(1000, linkedMapOf("a" to 1, "b" to 2)).map { it.cents })
    }

    @Test
    fun splitsOfNothingAreEmpty() {
        // A zero or negative total, an empty list of people, or all-zero weights each give an
        // empty list rather than zero-cent shares.
        assertTrue(AdvancedSplitEngine.calculateEqual(0, listOf("a")).isEmpty())
        assertTrue(AdvancedSplitEngine.calculateEqual(500, emptyList()).isEmpty())
        assertTrue(AdvancedSplitEngine.calculateFromShares(500, mapOf("a" to 0)).isEmpty())
        assertTrue(AdvancedSplitEngine.calculateFromPercentage(-5, mapOf("a" to 100.0)).isEmpty())
    }

    @Test
    fun conversionGoesThroughTheDollarAndIgnoresARateForTheSameCurrency() {
        assertEquals(10850L to 1.085, CurrencyTravelService.convert(10000, "EUR", "USD"))
        // The conversion goes through the dollar: euros are multiplied by 1.085 and then divided
        // by the pound's 1.285. The source code is matched regardless of letter case.
        assertEquals(Math.round(10000 * 1.085 / 1.285), CurrencyTravelService.convert(10000, "eur", "GBP").first)
        // The same currency, compared without regard to case, returns the amount unchanged with
        // rate 1.0 even when a custom rate is given. For different currencies, the custom rate
        // replaces the table rate.
        assertEquals(500L to 1.0, CurrencyTravelService.convert(500, "INR", "inr", customRate = 2.0))
        assertEquals(1000L to 2.0, CurrencyTravelService.convert(500, "INR", "USD", customRate = 2.0))
        // An unknown code yields a rate of 1.0 instead of an error.
        assertEquals(1.0, CurrencyTravelService.getRate("XYZ", "USD"), 0.0)
    }

    @Test
    fun moneyIsFormattedWithItsSymbolAndSign() {
        // The minus sign goes before the symbol, and a code with no known symbol is used as its
        // own prefix.
        assertEquals("-$2.50", CurrencyTravelService.format(-250, "USD"))
        assertEquals("₹1,234.00", CurrencyTravelService.format(123400, "INR"))
        assertEquals("XYZ0.05", CurrencyTravelService.format(5, "XYZ"))
        assertEquals("₹100.00 ≈ $1.16 (1 INR = 0.0116 USD)", CurrencyTravelService.getConversionSummary(10000, "INR", "USD"))
    }

    @Test
    fun repeatsMoveOnAndClampTheMonthEnd() {
        val jan31 = GregorianCalendar(2025, Calendar.JANUARY, 31).time
        assertEquals(GregorianCalendar(2025, Calendar.FEBRUARY, 28).time, RepeatInterval.MONTHLY.next(jan31))
        assertEquals(GregorianCalendar(2025, Calendar.FEBRUARY, 7).time, RepeatInterval.WEEKLY.next(jan31))
        assertEquals(GregorianCalendar(2025, Calendar.FEBRUARY, 28).time, RepeatInterval.YEARLY.next(GregorianCalendar(2024, Calendar.FEBRUARY, 29).time))
    }
}

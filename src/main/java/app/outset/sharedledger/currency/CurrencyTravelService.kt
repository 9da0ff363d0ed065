/*
 * Converts and formats money amounts held as whole cents among a fixed table of currencies. Cross
 * rates come from dividing the two currencies' US-dollar values in the table, and convert can take
 * a custom rate instead. format renders cents with the currency symbol and two decimals.
 * getConversionSummary chains convert and format into one approximate-equals line showing the rate
 * used.
 */
package app.outset.sharedledger.currency

import java.util.Locale

object CurrencyTravelService {

    val supportedCurrencies = listOf(
        CurrencyInfo("INR", "Indian Rupee", "\u20B9", 0.01156),
        CurrencyInfo("USD", "US Dollar", "$", 1.0),
        CurrencyInfo("EUR", "Euro", "\u20AC", 1.085),
        CurrencyInfo("GBP", "British Pound", "\u00A3", 1.285),
        CurrencyInfo("AED", "UAE Dirham", "AED", 0.272),
        CurrencyInfo("THB", "Thai Baht", "\u0E3F", 0.0289),
        CurrencyInfo("SGD", "Singapore Dollar", "S$", 0.749),
        CurrencyInfo("JPY", "Japanese Yen", "\u00A5", 0.0067),
        CurrencyInfo("CAD", "Canadian Dollar", "C$", 0.722),
        CurrencyInfo("AUD", "Australian Dollar", "A$", 0.655),
        CurrencyInfo("IDR", "Indonesian Rupiah", "Rp", 0.000063),
        CurrencyInfo("CHF", "Swiss Franc", "CHF", 1.135),
        CurrencyInfo("VND", "Vietnamese Dong", "\u20AB", 0.00004)
    )

    /**
     * Keys are the codes exactly as listed, so each lookup uppercases its input; a later duplicate
     * code would replace an earlier one.
     */
    private val currencyMap = supportedCurrencies.associateBy { it.code }

    fun getSymbol(code: String): String =
        currencyMap[code.uppercase()]?.symbol ?: code

    // Falls back to 1.0 when either currency is unknown.
    fun getRate(fromCurrency: String, toCurrency: String): Double {
        if (fromCurrency.equals(toCurrency, ignoreCase = true)) return 1.0
        val from = currencyMap[fromCurrency.uppercase()] ?: return 1.0
        val to = currencyMap[toCurrency.uppercase()] ?: return 1.0
        if (to.rateToUsd == 0.0) return 1.0
        // Cross rate via USD: EUR to GBP is 1.085 / 1.285, about 0.8444.
        return from.rateToUsd / to.rateToUsd
    }

    fun convert(
        amountCents: Long,
        fromCurrency: String,
        toCurrency: String,
        customRate: Double? = null
    ): Pair<Long, Double> {
        if (fromCurrency.equals(toCurrency, ignoreCase = true))
            return Pair(amountCents, 1.0)

        val rate = customRate ?: getRate(fromCurrency, toCurrency)
        // Cents are scaled and rounded to the nearest whole cent; for example, 10000 USD cents to
        // INR gives 10000 × (1 / 0.01156), about 865052.
        val convertedCents = Math.round(amountCents * rate)
        return Pair(convertedCents, rate)
    }

    fun format(cents: Long, currencyCode: String): String {
        val symbol = getSymbol(currencyCode)
        val absCents = Math.abs(cents)
        // Whole amounts use integer formatting, which keeps large values exact; for example,
        // 500000 cents gives 5,000.00 and 123456 gives 1,234.56.
        val str = if (absCents % 100 == 0L) {
            String.format(Locale.US, "%,d.00", absCents / 100)
        } else {
            String.format(Locale.US, "%,.2f", absCents / 100.0)
        }
        // The sign goes before the symbol, so -1999 in USD gives -$19.99.
        return "${if (cents < 0) "-" else ""}$symbol${str}"
    }

    fun getConversionSummary(
        fromAmountCents: Long,
        fromCurrency: String,
        toCurrency: String,
        customRate: Double? = null
    ): String {
        val (toAmount, rate) = convert(fromAmountCents, fromCurrency, toCurrency, customRate)
        val fromDisplay = format(fromAmountCents, fromCurrency)
        val toDisplay = format(toAmount, toCurrency)
        // Rates below 1 get four decimals so that small ones like 0.0067 stay visible.
        val rateDisplay = if (rate >= 1) {
            String.format(Locale.US, "1 %s = %.2f %s", fromCurrency, rate, toCurrency)
        } else {
            String.format(Locale.US, "1 %s = %.4f %s", fromCurrency, rate, toCurrency)
        }
        return "$fromDisplay \u2248 $toDisplay ($rateDisplay)"
    }
}

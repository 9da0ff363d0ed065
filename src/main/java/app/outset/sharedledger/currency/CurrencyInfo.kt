/*
 * Describes one currency by code, name, symbol and US-dollar value per unit.
 */
package app.outset.sharedledger.currency

data class CurrencyInfo(val code: String, val name: String, val symbol: String, val rateToUsd: Double)

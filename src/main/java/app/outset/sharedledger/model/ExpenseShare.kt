/*
 * Gives one person's portion of an expense as a whole number of cents.
 */
package app.outset.sharedledger.model

data class ExpenseShare(
    val personId: String = "",
    val cents: Long = 0,
)

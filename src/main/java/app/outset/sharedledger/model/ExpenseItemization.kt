/*
 * Groups draft item lines with tax and tip in cents, both zero by default.
 */
package app.outset.sharedledger.model

data class ExpenseItemization(
    val lines: List<DraftLine> = emptyList(),
    val taxCents: Long = 0L,
    val tipCents: Long = 0L,
)

/*
 * Describes one expense as an immutable value: a total in whole cents, who paid, and how it splits
 * into per-person shares. It also carries currency, category, repeat schedule, notes, comments and
 * optional conversion details.
 */
package app.outset.sharedledger.model

import java.util.UUID

/**
 * Defaults give a random UUID id, the current time in epoch milliseconds, INR and General. The
 * repeat and original-currency fields stay null unless set.
 */
data class Expense(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val cents: Long = 0,
    val payerId: String = "",
    val shares: List<ExpenseShare> = emptyList(),

    val currency: String = "INR",
    val category: String = "General",
    val createdAt: Long = System.currentTimeMillis(),
    val repeatInterval: RepeatInterval? = null,
    val nextRepeatDate: Long? = null,
    val notes: String? = null,
    val comments: List<ExpenseComment> = emptyList(),
    val originalCents: Long? = null,
    val originalCurrency: String? = null,
    val exchangeRate: Double? = null,
)

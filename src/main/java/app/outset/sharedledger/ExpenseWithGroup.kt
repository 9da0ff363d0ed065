/*
 * Pairs one expense with the group that holds it, as a data class with value equality over both
 * parts.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.GroupData

data class ExpenseWithGroup(
    val group: GroupData,
    val expense: Expense
)

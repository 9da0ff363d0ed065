/*
 * Wraps an expense or a settlement together with its group behind one timestamp, taken from the
 * item's createdAt. This lets ActivityScreen merge both kinds into a single feed sorted newest
 * first.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Settlement

sealed class ActivityItem {
    abstract val timestamp: Long

    data class ActivityExpense(
        val group: GroupData,
        val expense: Expense
    ) : ActivityItem() {
        override val timestamp: Long = expense.createdAt
    }

    data class ActivitySettlement(
        val group: GroupData,
        val settlement: Settlement
    ) : ActivityItem() {
        override val timestamp: Long = settlement.createdAt
    }
}

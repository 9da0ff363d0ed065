/*
 * Turns a per-expense key function into an index-to-key lookup over the given expense list.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.Expense
import kotlin.jvm.internal.Lambda

class GroupDetailExpenseKey(
    private val key: Function1<Expense, Any>,
    private val items: List<Expense>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

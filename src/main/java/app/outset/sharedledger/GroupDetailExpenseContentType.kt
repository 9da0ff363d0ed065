/*
 * Wraps a per-expense content-type function as an index lookup. An index outside items throws.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.Expense
import kotlin.jvm.internal.Lambda

class GroupDetailExpenseContentType(
    private val contentType: Function1<Expense, Any?>,
    private val items: List<Expense>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

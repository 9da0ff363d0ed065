package app.outset.sharedledger

import app.outset.sharedledger.model.Expense
import kotlin.jvm.internal.Lambda

class `MainActivityKt$GroupDetailScreen$lambda$451$lambda$450$lambda$449$$inlined$items$default$3`(
    private val contentType: Function1<Expense, Any?>,
    private val items: List<Expense>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps an index to that expense's content type; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

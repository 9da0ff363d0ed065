/*
 * Turns a per-settlement content-type function into an index-based lookup. An index outside the
 * list throws.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.Settlement
import kotlin.jvm.internal.Lambda

class GroupDetailSettlementContentType(
    private val contentType: Function1<Settlement, Any?>,
    private val items: List<Settlement>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

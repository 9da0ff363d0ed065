/*
 * Turns a per-settlement key function into an index-to-key lookup over the given settlement list.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.Settlement
import kotlin.jvm.internal.Lambda

class GroupDetailSettlementKey(
    private val key: Function1<Settlement, Any>,
    private val items: List<Settlement>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

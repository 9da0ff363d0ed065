/*
 * Turns a per-group key function into an index-to-key lookup over the given list of groups.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData
import kotlin.jvm.internal.Lambda

class GroupsScreenKey(
    private val key: Function1<GroupData, Any>,
    private val items: List<GroupData>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a per-group content-type function into an index-based lookup over a fixed list of groups.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData
import kotlin.jvm.internal.Lambda

class GroupsScreenContentType(
    private val contentType: Function1<GroupData, Any?>,
    private val items: List<GroupData>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

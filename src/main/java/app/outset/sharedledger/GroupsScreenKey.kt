package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData
import kotlin.jvm.internal.Lambda

class `MainActivityKt$GroupsScreen$lambda$371$lambda$361$lambda$360$$inlined$items$default$2`(
    private val key: Function1<GroupData, Any>,
    private val items: List<GroupData>
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Maps an index to the key of the group at that index; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

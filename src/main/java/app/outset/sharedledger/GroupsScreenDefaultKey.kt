package app.outset.sharedledger

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every group, so the list uses its default, position-based key.
 */
object `MainActivityKt$GroupsScreen$lambda$371$lambda$361$lambda$360$$inlined$items$default$1` : Lambda<Nothing?>(1),
    Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

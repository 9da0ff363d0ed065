package app.outset.sharedledger

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every group, so all group rows share the default content type.
 */
object GroupsScreenDefaultContentType : Lambda<Nothing?>(1),
    Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

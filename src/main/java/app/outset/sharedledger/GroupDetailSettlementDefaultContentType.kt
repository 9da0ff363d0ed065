/*
 * A single shared function that ignores its argument and always returns null.
 */
package app.outset.sharedledger

import kotlin.jvm.internal.Lambda

object GroupDetailSettlementDefaultContentType : Lambda<Nothing?>(1),
    Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

package app.outset.sharedledger

import app.outset.sharedledger.model.Settlement
import kotlin.jvm.internal.Lambda

class `MainActivityKt$GroupDetailScreen$lambda$451$lambda$450$lambda$449$$inlined$items$default$7`(
    private val contentType: Function1<Settlement, Any?>,
    private val items: List<Settlement>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Maps an index to that settlement's content type; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

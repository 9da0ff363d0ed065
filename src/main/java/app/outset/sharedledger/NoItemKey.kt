package app.outset.sharedledger

/**
 * Returns null for every item, so no custom key is supplied.
 */
internal object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

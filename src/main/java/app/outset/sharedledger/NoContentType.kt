/*
 * Maps every item, including null, to null, so no item gets its own content type.
 */
package app.outset.sharedledger

internal object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}

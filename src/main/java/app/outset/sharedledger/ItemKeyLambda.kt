/*
 * Turns a list index into a key by applying key to items[index].
 */
package app.outset.sharedledger

internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

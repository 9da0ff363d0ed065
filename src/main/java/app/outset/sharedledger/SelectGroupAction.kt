/*
 * A zero-argument action that passes the captured group to the selection callback when invoked.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData

internal class SelectGroupAction(
    private val onSelectGroup: Function1<GroupData, Unit>,
    private val group: GroupData
) : Function0<Unit> {
    override fun invoke() {
        onSelectGroup(group)
    }
}

/*
 * A zero-argument action that binds one group to the selection callback. Invoking it reports that
 * group.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData

internal class SelectSummaryGroupAction(
    private val onSelectGroup: Function1<GroupData, Unit>,
    private val group: GroupData
) : Function0<Unit> {
    override fun invoke() {
        onSelectGroup(group)
    }
}

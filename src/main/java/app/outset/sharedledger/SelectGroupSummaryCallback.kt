/*
 * A file-private zero-argument callback that passes its stored group to onSelectGroup.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData

private class SelectGroupSummaryCallback(
    private val onSelectGroup: (GroupData) -> Unit,
    private val group: GroupData
) : () -> Unit {
    override fun invoke() {
        onSelectGroup(group)
    }
}

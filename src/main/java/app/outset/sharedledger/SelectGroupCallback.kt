/*
 * A zero-argument callback that passes its stored group to onSelectGroup when invoked.
 */
package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData

internal class SelectGroupCallback(
    private val onSelectGroup: (GroupData) -> Unit,
    private val group: GroupData
) : () -> Unit {
    override fun invoke() {
        onSelectGroup(group)
    }
}

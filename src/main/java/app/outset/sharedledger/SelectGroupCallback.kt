package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData

/**
 * Captures one group so a plain click callback forwards it to onSelectGroup.
 */
private class SelectGroupCallback(
    private val onSelectGroup: (GroupData) -> Unit,
    private val group: GroupData
) : () -> Unit {
    override fun invoke() {
        onSelectGroup(group)
    }
}

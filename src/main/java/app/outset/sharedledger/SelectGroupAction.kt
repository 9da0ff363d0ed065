package app.outset.sharedledger

import app.outset.sharedledger.model.GroupData

/**
 * Binds the group, so the click handler can call onSelectGroup without arguments.
 */
internal class `MainActivityKt$GroupsScreen$1$2$1$1$1$1`(
    private val onSelectGroup: Function1<GroupData, Unit>,
    private val group: GroupData
) : Function0<Unit> {
    override fun invoke() {
        onSelectGroup(group)
    }
}

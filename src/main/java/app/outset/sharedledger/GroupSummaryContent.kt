package app.outset.sharedledger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.outset.sharedledger.model.GroupData

/**
 * Card content for one group summary. It builds and caches the click action passed to
 * GroupSummaryCard.
 */
internal class GroupSummaryContent(
    private val group: GroupData,
    private val currentUserId: String,
    private val onSelectGroup: Function1<GroupData, Unit>
) {
    @Composable
    fun ColumnScope.invoke() {
        // Recreate the click action whenever the callback or the group changes; the cached action
        // is reused until one of them does.
        val onClick = remember(onSelectGroup, group) { SelectSummaryGroupAction(onSelectGroup, group) }
        GroupSummaryCard(group, currentUserId, onClick)
    }
}

/**
 * Wraps GroupSummaryCard as column content. A click on the card reports this group through
 * onSelectGroup.
 */
internal fun groupSummaryContent(
    group: GroupData,
    currentUserId: String,
    onSelectGroup: (GroupData) -> Unit
): @Composable ColumnScope.() -> Unit = {
    with(GroupSummaryContent(group, currentUserId, onSelectGroup)) { invoke() }
}

package app.outset.sharedledger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.outset.sharedledger.model.GroupData

/**
 * Wraps GroupSummaryCard as column content. A click on the card reports this group through
 * onSelectGroup.
 */
private fun groupSummaryContent(
    group: GroupData,
    currentUserId: String,
    onSelectGroup: (GroupData) -> Unit
): @Composable ColumnScope.() -> Unit = {
    GroupSummaryCard(
        group = group,
        currentUserId = currentUserId,
        onClick = { onSelectGroup(group) }
    )
}

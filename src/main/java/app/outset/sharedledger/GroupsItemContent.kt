/*
 * Builds the item-content lambda for a lazy list of groups. For each index it takes the group at
 * that position and draws it as a white, rounded, slightly raised card. Clicking the card passes
 * that group to onSelectGroup, and the card body is drawn by GroupCardContent.
 */
package app.outset.sharedledger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.outset.sharedledger.model.GroupData

internal fun groupsItemContent(
    items: List<GroupData>,
    onSelectGroup: (GroupData) -> Unit,
    currentUserId: String
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val group = items[index]
    Card(
        onClick = { onSelectGroup(group) },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        GroupCardContent(group = group, currentUserId = currentUserId, onSelectGroup = onSelectGroup)
    }
}

/*
 * Renders the settlement at a given index as a rounded card tinted Lime at 20% alpha. It looks up
 * the names of the payer and the payee among the group's people and checks whether the current
 * user is one of the two parties. It keeps an expanded flag for each row and passes all of these,
 * with the context and the edit and delete callbacks, to SettlementRowContent.
 */
package app.outset.sharedledger

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Settlement

class GroupDetailSettlementItem(
    private val items: List<Settlement>,
    private val group: GroupData,
    private val currentUserId: String,
    private val onEditSettlement: Function1<Settlement, Unit>,
    private val context: Context,
    private val onDeleteSettlement: Function1<Settlement, Unit>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val settlement = items[index]
        // Each name falls back to the raw person id when the group has no person with that id.
        val fromName = group.people.find { p -> p.id == settlement.fromPersonId }?.name ?: settlement.fromPersonId
        val toName = group.people.find { p -> p.id == settlement.toPersonId }?.name ?: settlement.toPersonId
        val isInvolved = settlement.fromPersonId == currentUserId || settlement.toPersonId == currentUserId
        // The row starts collapsed, and remember keeps the flag across recompositions.
        val expanded = remember { mutableStateOf(false) }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Lime.copy(alpha = 0.2f))
        ) {
            with(SettlementRowContent(isInvolved, onEditSettlement, settlement, context, fromName, toName, expanded, onDeleteSettlement)) {
                invoke()
            }
        }
    }
}

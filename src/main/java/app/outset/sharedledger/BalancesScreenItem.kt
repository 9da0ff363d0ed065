/*
 * Renders one entry of a lazy list on the balances screen. It reads the group at the given index
 * and computes its suggested repayments. It then draws a full-width white card with 16dp rounded
 * corners and passes the group, the repayments and the settlement callback to the card content.
 */
package app.outset.sharedledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.outset.sharedledger.model.GroupData

/**
 * Callback that receives the group and the one suggested repayment the user chose to record as
 * settled.
 */
internal typealias BalancesOnRecordSettlement = (GroupData, SuggestedRepayment) -> Unit

internal class BalancesScreenItem(
    private val items: List<GroupData>,
    private val onRecordSettlement: BalancesOnRecordSettlement
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must be within the bounds of items, otherwise the lookup throws
        // IndexOutOfBoundsException.
        val data = items[index]
        // Repayments are recomputed on every recomposition of this item because nothing here
        // caches them with remember.
        val repayments = repaymentsForGroup(data)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            balancesScreenCardContent(
                data = data,
                repayments = repayments,
                onRecordSettlement = onRecordSettlement
            )
        }
    }
}

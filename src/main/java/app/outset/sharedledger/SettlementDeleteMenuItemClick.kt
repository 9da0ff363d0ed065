/*
 * Click handler for deleting a settlement: it sets showSettlementMenu to false so the menu closes,
 * then passes the captured settlement to onDeleteSettlement.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState
import app.outset.sharedledger.model.Settlement

internal class SettlementDeleteMenuItemClick(
    private val onDeleteSettlement: (Settlement) -> Unit,
    private val settlement: Settlement,
    private val showSettlementMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettlementMenu.value = false
        onDeleteSettlement(settlement)
    }
}

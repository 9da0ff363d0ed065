/*
 * Click handler for the settlement edit item: it closes the menu by clearing showSettlementMenu,
 * then passes the captured settlement to onEditSettlement.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState
import app.outset.sharedledger.model.Settlement

internal class SettlementEditMenuItemClick(
    private val onEditSettlement: (Settlement) -> Unit,
    private val settlement: Settlement,
    private val showSettlementMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettlementMenu.value = false
        onEditSettlement(settlement)
    }
}

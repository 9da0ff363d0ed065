/*
 * Handler that shows the settlement menu by setting its shared state to true.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState

internal class SettlementMenuOpen(
    private val showSettlementMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showSettlementMenu.value = true }
}

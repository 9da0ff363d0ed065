/*
 * Dismiss handler that hides the settlement menu by setting its shared state to false.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState

internal class SettlementMenuClose(
    private val showSettlementMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showSettlementMenu.value = false }
}

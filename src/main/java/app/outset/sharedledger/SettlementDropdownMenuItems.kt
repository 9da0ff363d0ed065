/*
 * Fills a settlement dropdown with edit and delete items built from prebuilt label and icon
 * composables. Each click handler is remembered against its callback and the settlement, so it is
 * rebuilt only when one of those changes. Both handlers close the menu through the shared
 * showSettlementMenu state.
 */
package app.outset.sharedledger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.outset.sharedledger.model.Settlement

@Composable
internal fun ColumnScope.SettlementDropdownMenuItems(
    settlement: Settlement,
    onEditSettlement: (Settlement) -> Unit,
    onDeleteSettlement: (Settlement) -> Unit,
    showSettlementMenu: MutableState<Boolean>
) {
    DropdownMenuItem(text = ComposableSingletonsMainActivityKt.editMenuLabel, onClick = remember(onEditSettlement, settlement) { SettlementEditMenuItemClick(onEditSettlement, settlement, showSettlementMenu) }, leadingIcon = ComposableSingletonsMainActivityKt.editMenuIcon)
    DropdownMenuItem(text = ComposableSingletonsMainActivityKt.deleteMenuLabel, onClick = remember(onDeleteSettlement, settlement) { SettlementDeleteMenuItemClick(onDeleteSettlement, settlement, showSettlementMenu) }, leadingIcon = ComposableSingletonsMainActivityKt.deleteMenuIcon)
}

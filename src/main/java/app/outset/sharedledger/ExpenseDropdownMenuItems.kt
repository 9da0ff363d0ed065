/*
 * Fills an expense dropdown with three items: view and comment, edit, and delete. Each item uses
 * prebuilt label and icon composables. Its click handler is a class instance kept with remember,
 * so a new handler is built only when that item's keys change.
 */
package app.outset.sharedledger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.outset.sharedledger.model.Expense

@Composable
internal fun ColumnScope.ExpenseDropdownMenuItems(
    expense: Expense,
    onEditExpense: (Expense) -> Unit,
    onDeleteExpense: (Expense) -> Unit,
    showMenu: MutableState<Boolean>,
    selectedExpenseForDetail: MutableState<Expense?>
) {
    // Keyed on expense only, so this handler is rebuilt when a different expense is shown here.
    DropdownMenuItem(text = ComposableSingletonsMainActivityKt.viewAndCommentLabel, onClick = remember(expense) { ExpenseDetailMenuItemClick(expense, showMenu, selectedExpenseForDetail) }, leadingIcon = ComposableSingletonsMainActivityKt.chatBubbleIcon)
    // Edit and delete handlers also key on their callbacks, so passing a new lambda rebuilds the
    // handler.
    DropdownMenuItem(text = ComposableSingletonsMainActivityKt.editLabel, onClick = remember(onEditExpense, expense) { ExpenseEditMenuItemClick(onEditExpense, expense, showMenu) }, leadingIcon = ComposableSingletonsMainActivityKt.editIcon)
    DropdownMenuItem(text = ComposableSingletonsMainActivityKt.deleteLabel, onClick = remember(onDeleteExpense, expense) { ExpenseDeleteMenuItemClick(onDeleteExpense, expense, showMenu) }, leadingIcon = ComposableSingletonsMainActivityKt.deleteIcon)
}

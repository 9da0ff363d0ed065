/*
 * Click handler for the edit menu item: it closes the expense menu before passing its captured
 * expense to the edit callback.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState
import app.outset.sharedledger.model.Expense

internal class ExpenseEditMenuItemClick(
    private val onEditExpense: (Expense) -> Unit,
    private val expense: Expense,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        onEditExpense(expense)
    }
}

/*
 * Click handler that hides the expense menu and puts its captured expense into
 * selectedExpenseForDetail, replacing any expense chosen before.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState
import app.outset.sharedledger.model.Expense

internal class ExpenseDetailMenuItemClick(
    private val expense: Expense,
    private val showMenu: MutableState<Boolean>,
    private val selectedExpenseForDetail: MutableState<Expense?>
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        selectedExpenseForDetail.value = expense
    }
}

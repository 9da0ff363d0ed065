/*
 * Callable bound to one expense. When invoked, it writes that expense into the shared
 * selected-expense state, marking it as the one chosen for detail.
 */
package app.outset.sharedledger

import androidx.compose.runtime.MutableState

import app.outset.sharedledger.model.Expense

internal class SelectExpenseForDetailAction(
    private val expense: Expense,
    private val selectedExpenseForDetail: MutableState<Expense?>
) : Function0<Unit> {
    override fun invoke() {
        setSelectedExpenseForDetail(selectedExpenseForDetail, expense)
    }
}

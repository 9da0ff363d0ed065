/*
 * Renders the expense at a given index of the held list as a white card with rounded corners. It
 * looks up the payer's display name among the group's people and keeps an expanded flag for each
 * row. It passes these, together with the shared detail selection and the edit and delete
 * callbacks, to ExpenseRowContent, which draws the body of the card.
 */
package app.outset.sharedledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.GroupData

class GroupDetailExpenseItem(
    private val items: List<Expense>,
    private val group: GroupData,
    private val selectedExpenseForDetail: MutableState<Expense?>,
    private val onEditExpense: Function1<Expense, Unit>,
    private val onDeleteExpense: Function1<Expense, Unit>
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val expense = items[index]
        // If no person in the group has this payerId, the raw payerId is shown as the name.
        val payerName = group.people.find { p -> p.id == expense.payerId }?.name ?: expense.payerId
        // remember keeps this flag across recompositions of the row, and the row starts collapsed.
        val expanded = remember { mutableStateOf(false) }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            with(ExpenseRowContent(expense, selectedExpenseForDetail, payerName, expanded, onEditExpense, onDeleteExpense)) {
                invoke()
            }
        }
    }
}

package app.outset.sharedledger

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.GroupData
import kotlin.jvm.internal.Lambda

/**
 * Draws one expense row as a card. Items, group and callbacks are captured once and shared by
 * every index.
 */
class `MainActivityKt$GroupDetailScreen$lambda$451$lambda$450$lambda$449$$inlined$items$default$4`(
    private val items: List<Expense>,
    private val group: GroupData,
    private val selectedExpenseForDetail: MutableState<Expense?>,
    private val onEditExpense: Function1<Expense, Unit>,
    private val onDeleteExpense: Function1<Expense, Unit>
) : Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        val composer = `$composer`
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // If the caller has not already settled whether the scope changed, the composer decides: 4
        // marks changed, 2 unchanged.
        if (`$changed` and 14 == 0) {
            `$dirty` = `$dirty` or (if (composer.changed(`$this$items`)) 4 else 2)
        }
        // The same check for the index, recorded as 32 or 16.
        if (`$changed` and 112 == 0) {
            `$dirty` = `$dirty` or (if (composer.changed(index)) 32 else 16)
        }
        // Neither the scope nor the index changed: reuse the previous composition
        if (`$dirty` and 731 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing starts only after the skip check, so the early return never leaves a trace event
        // open.
        if (isTraceInProgress()) {
            traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        }
        val expense = items[index]
        // Must stay paired with endReplaceGroup below, which every path past this point reaches.
        composer.startReplaceGroup(-1814570066)
        sourceInformation(composer, "C*2039@91174L34,2043@91342L40,2045@91464L5845,2041@91230L6079:MainActivity.kt#ukznxh")
        // Falls back to the raw payer id when no group member matches; with duplicate ids the
        // first match wins.
        val payerName = group.people.find { p -> p.id == expense.payerId }?.name ?: expense.payerId
        sourceInformationMarkerStart(composer, -751273343, "CC(remember):MainActivity.kt#9igjgp")
        // The expanded flag is created once per row slot, starting collapsed, and reused on later
        // recompositions.
        var remembered = composer.rememberedValue()
        if (remembered === Composer.Empty) {
            remembered = mutableStateOf(false)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val expanded = remembered as MutableState<Boolean>
        sourceInformationMarkerEnd(composer)
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = rememberComposableLambda(
                -1910717715,
                true,
                `MainActivityKt$GroupDetailScreen$4$2$1$6$1`(expense, selectedExpenseForDetail, payerName, expanded, onEditExpense, onDeleteExpense)
            )
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

package app.outset.sharedledger

import android.content.Context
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
import androidx.compose.ui.unit.dp
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Settlement
import kotlin.jvm.internal.Lambda

/**
 * Draws one settlement row as a card. Items, group, user id, context and callbacks are captured
 * once and shared by every index.
 */
class `MainActivityKt$GroupDetailScreen$lambda$451$lambda$450$lambda$449$$inlined$items$default$8`(
    private val items: List<Settlement>,
    private val group: GroupData,
    private val currentUserId: String,
    private val onEditSettlement: Function1<Settlement, Unit>,
    private val context: Context,
    private val onDeleteSettlement: Function1<Settlement, Unit>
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
        val settlement = items[index]
        // Must stay paired with endReplaceGroup below, which every path past this point reaches.
        composer.startReplaceGroup(-1613350421)
        sourceInformation(composer,
            "C*2145@97801L34,2149@97969L52,2151@98103L5632,2147@97857L5878:MainActivity.kt#ukznxh")
        // Both names fall back to the raw person id when no member matches; with duplicate ids the
        // first match wins.
        val fromName = group.people.find { p -> p.id == settlement.fromPersonId }?.name ?: settlement.fromPersonId
        val toName = group.people.find { p -> p.id == settlement.toPersonId }?.name ?: settlement.toPersonId
        // True when the current user pays or receives. A settlement from a person to the same
        // person matches on both sides.
        val isInvolved = settlement.fromPersonId == currentUserId || settlement.toPersonId == currentUserId
        sourceInformationMarkerStart(composer, -2130247199, "CC(remember):MainActivity.kt#9igjgp")
        // The expanded flag is created once per row slot, starting collapsed.
        var remembered = composer.rememberedValue()
        if (remembered === Composer.Empty) {
            remembered = mutableStateOf(false)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val expanded = remembered as MutableState<Boolean>
        sourceInformationMarkerEnd(composer)
        // Tinted at 20% opacity, unlike the white expense cards.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Lime.copy(alpha = 0.2f)),
            content = rememberComposableLambda(
                -1453443183,
                true,
                `MainActivityKt$GroupDetailScreen$4$2$1$7$1`(isInvolved, onEditSettlement, settlement, context, fromName, toName, expanded, onDeleteSettlement)
            )
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

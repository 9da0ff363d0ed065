package app.outset.sharedledger

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.outset.sharedledger.model.GroupData

/**
 * Card content for one group summary. It builds and caches the click action passed to
 * GroupSummaryCard.
 */
internal class `MainActivityKt$GroupsScreen$1$2$1$1$2`(
    private val group: GroupData,
    private val currentUserId: String,
    private val onSelectGroup: Function1<GroupData, Unit>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$Card`: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        val composer = `$composer`
        sourceInformation(composer, "C1692@74127L24,1689@73969L208:MainActivity.kt#ukznxh")
        // Renders unless the caller's flags report no change and the composer is skipping.
        if (`$changed` and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1621927382, `$changed`, -1, "app.outset.sharedledger.GroupsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:1689)")
            }
            sourceInformationMarkerStart(composer, -400908434, "CC(remember):MainActivity.kt#9igjgp")
            // Recreate the click action whenever the callback or the group changes
            val invalid = composer.changed(onSelectGroup) or composer.changedInstance(group)
            // The plain or above keeps both change checks running on every pass. The cached action
            // is reused until one of them reports a change.
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = `MainActivityKt$GroupsScreen$1$2$1$1$2$1$1`(onSelectGroup, group)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            GroupSummaryCard(group, currentUserId, onClick as Function0<Unit>, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping jumps past the whole group, so no trace event is started or ended.
            composer.skipToGroupEnd()
        }
    }
}

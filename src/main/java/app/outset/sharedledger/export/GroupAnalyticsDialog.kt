/*
 * Shows one group's spending in a full-screen dialog. Category totals and member balances are
 * computed by GroupReportExporter, cached with remember for that group, and laid out in a single
 * LazyColumn. Below them are buttons that pass the whole group to GroupReportExporter.shareReport
 * as HTML, CSV or JSON. Every amount uses one currency code, taken from the group's first expense.
 * The dialog keeps no state of its own, and both the header icon and the bottom button close it
 * through onDismiss.
 */
package app.outset.sharedledger.export

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.outset.sharedledger.ComposableSingletonsMainActivityKt
import app.outset.sharedledger.model.GroupData
import java.util.Locale

internal val DarkTeal = Color(0xFF152E2C)
internal val Teal = Color(0xFF1A6E66)
private val Coral = Color(0xFFD14F3A)
private val Paper = Color(0xFFF5F5ED)
private val MutedText = Color(0xFF6B7A76)

/**
 * A group's spending by category and by member, with the HTML, CSV and JSON report exports.
 */
@Composable
fun GroupAnalyticsDialog(group: GroupData, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Keyed on group, so these totals are recomputed only when a group that is not equal to the
    // last one is passed, not on every recomposition.
    val categories = remember(group) { GroupReportExporter.calculateCategorySpends(group) }
    val members = remember(group) { GroupReportExporter.calculateMemberSpends(group) }
    // A group with no expenses falls back to INR, and every amount in the dialog, including member
    // balances, is formatted with this single code.
    val currency = group.expenses.firstOrNull()?.currency ?: "INR"

    // Turning off usePlatformDefaultWidth lets the Surface's fillMaxSize take the whole window
    // instead of the platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Paper) {
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Analytics", color = DarkTeal, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(group.title, color = MutedText)
                        }
                        IconButton(onClick = onDismiss, content = closeIconContent)
                    }
                }
                item { Text("Spending by category", color = DarkTeal, fontWeight = FontWeight.Bold) }
                // Only the category section gets an empty-state row; the member section below
                // renders whatever calculateMemberSpends returns, with no placeholder.
                if (categories.isEmpty()) {
                    item { Text("No expenses yet.", color = MutedText) }
                }
                items(categories) { category ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // android.graphics.Color.parseColor throws IllegalArgumentException on a
                        // string it cannot parse, so every colorHex coming from the exporter must
                        // be a valid color string, for example in #RRGGBB form.
                        Box(modifier = Modifier.size(10.dp).background(Color(android.graphics.Color.parseColor(category.colorHex)), CircleShape))
                        Spacer(Modifier.width(8.dp))
                        Text("${category.category} (${category.count})", color = DarkTeal, modifier = Modifier.weight(1f))
                        Text(GroupReportExporter.formatMoney(category.totalCents, currency), color = DarkTeal, fontWeight = FontWeight.Bold)
                        // Locale.US keeps the dot as the decimal separator whatever the device
                        // locale is. For example, a percentage of 33.333 renders as " · 33.3%",
                        // and the doubled %% produces the literal percent sign.
                        Text(String.format(Locale.US, " · %.1f%%", category.percentage), color = MutedText, fontSize = 12.sp)
                    }
                }
                item { Text("Spending by member", color = DarkTeal, fontWeight = FontWeight.Bold) }
                items(members) { member ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(member.name, color = DarkTeal, fontWeight = FontWeight.SemiBold)
                            Text(
                                "paid ${GroupReportExporter.formatMoney(member.paidCents, currency)} · share ${GroupReportExporter.formatMoney(member.shareCents, currency)}",
                                color = MutedText,
                                fontSize = 12.sp
                            )
                        }
                        // The net balance is the only colour-coded figure: a value below zero is
                        // drawn in Coral, while zero or above is drawn in Teal.
                        Text(
                            GroupReportExporter.formatMoney(member.netCents, currency),
                            color = if (member.netCents < 0) Coral else Teal,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                item { ComposableSingletonsMainActivityKt.exportGroupDataTitle() }
                item {
                    // The three export buttons differ only in ExportFormat and styling, with HTML
                    // as the filled button. Each one passes the context captured at composition
                    // time and the full group, not the computed summaries.
                    Button(
                        onClick = { GroupReportExporter.shareReport(context, group, ExportFormat.HTML) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Teal),
                        content = htmlExportButtonContent
                    )
                }
                item {
                    OutlinedButton(
                        onClick = { GroupReportExporter.shareReport(context, group, ExportFormat.CSV) },
                        modifier = Modifier.fillMaxWidth(),
                        content = csvExportButtonContent
                    )
                }
                item {
                    OutlinedButton(
                        onClick = { GroupReportExporter.shareReport(context, group, ExportFormat.JSON) },
                        modifier = Modifier.fillMaxWidth(),
                        content = jsonExportButtonContent
                    )
                }
                item {
                    // This closes through the same onDismiss as the header icon, so the caller
                    // sees one dismissal path whichever control is used.
                    TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivityKt.closeButtonText)
                }
                item(content = bottomSpacerItem)
            }
        }
    }
}

/*
 * Holds ready-made composable lambdas for the analytics dialog: the content of three export
 * buttons, a close icon and a trailing list item. Each is a top-level value marked JvmField, so
 * one lambda instance is shared by every use rather than built again at each call. The RowScope
 * receivers let the button contents fill a Row-based slot, laying out icon, gap and label side by
 * side.
 */
package app.outset.sharedledger.export

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@kotlin.jvm.JvmField
internal val htmlExportButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    // The icon's contentDescription is null because the label text next to it already names the
    // action for accessibility.
    Icon(imageVector = Icons.Default.PictureAsPdf, contentDescription = null, tint = Color.White)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Export Visual Sheet (HTML / PDF)", fontWeight = FontWeight.Bold, color = Color.White)
}

@kotlin.jvm.JvmField
internal val closeIconContent: @Composable (() -> Unit) = @Composable {
    // This icon has a description since it appears with no text label.
    Icon(imageVector = Icons.Default.Close, contentDescription = "Close", tint = DarkTeal)
}

@kotlin.jvm.JvmField
internal val csvExportButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    // From HTML to CSV to JSON, the font weight steps down from Bold to SemiBold to Normal.
    Icon(imageVector = Icons.Default.TableChart, contentDescription = null, tint = Teal)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Export Spreadsheet (CSV)", fontWeight = FontWeight.SemiBold, color = Teal)
}

@kotlin.jvm.JvmField
internal val jsonExportButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(imageVector = Icons.Default.Code, contentDescription = null, tint = DarkTeal)
    Spacer(modifier = Modifier.width(8.dp))
    Text("Export Raw Data (JSON)", fontWeight = FontWeight.Normal, color = DarkTeal)
}

// Trailing space at the end of the dialog's list.
@kotlin.jvm.JvmField
internal val bottomSpacerItem: @Composable (LazyItemScope.() -> Unit) = @Composable {
    // The LazyItemScope receiver lets this be passed as a lazy list item's content.
    Spacer(modifier = Modifier.height(20.dp))
}

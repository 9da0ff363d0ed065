/*
 * Draws a small lock icon at 18 dp, tinted MutedText at 45 percent alpha. Its content description
 * names from and to as the only people it is restricted to.
 */
package app.outset.sharedledger

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RestrictedNote(from: String, to: String) {
    Icon(imageVector = Icons.Default.Lock, contentDescription = "Restricted to $from and $to", modifier = Modifier.size(18.dp), tint = MutedText.copy(alpha = 0.45f))
}

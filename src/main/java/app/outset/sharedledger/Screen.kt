/*
 * Lists the bottom navigation destinations, each with its icon and label. SignedInShell draws one
 * bar item per entry in declaration order and starts on Overview.
 */
package app.outset.sharedledger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.ui.graphics.vector.ImageVector

enum class Screen(val icon: ImageVector, val displayName: String) {
    Overview(Icons.Default.Home, "Overview"),
    Groups(Icons.Default.Group, "Groups"),
    Activity(Icons.Default.History, "Activity"),
    Balances(Icons.Default.AccountBalance, "Balances"),
    More(Icons.Default.MoreHoriz, "More")
}

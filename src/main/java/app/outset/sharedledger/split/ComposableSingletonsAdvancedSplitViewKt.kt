/*
 * Holds fixed composable lambdas as single shared instances: placeholder text for amount and share
 * inputs, a percent suffix, and decrease and increase icons.
 */
package app.outset.sharedledger.split

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAdvancedSplitViewKt {
    val amountPlaceholder: @Composable () -> Unit = {
        Text("0.00")
    }

    val sharesPlaceholder: @Composable () -> Unit = {
        Text("0")
    }

    val percentSuffix: @Composable () -> Unit = {
        Text("%")
    }

    /**
     * The strings "Decrease" and "Increase" act as the icons' content descriptions for
     * accessibility services.
     */
    val decreaseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.RemoveCircleOutline, "Decrease", tint = MutedText)
    }

    val increaseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.AddCircleOutline, "Increase", tint = Teal)
    }
}

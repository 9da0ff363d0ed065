/*
 * Click handler that only shows a short toast saying that just the payer and payee, from and to,
 * may change this settlement.
 */
package app.outset.sharedledger

import android.content.Context
import android.widget.Toast

internal class SettlementRestrictedToast(
    private val context: Context,
    private val from: String,
    private val to: String
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, "Only the payer (" + from + ") or payee (" + to + ")" + " can edit or delete this settlement payment.", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Edit click handler for a settlement that lets only participants through. When isParticipant is
 * true, the settlement goes to onEditSettlement. Otherwise a short toast names from and to as the
 * only people allowed to change it.
 */
package app.outset.sharedledger

import android.content.Context
import android.widget.Toast
import app.outset.sharedledger.model.Settlement

internal class SettlementEditClick(
    private val isParticipant: Boolean,
    private val onEditSettlement: (Settlement) -> Unit,
    private val settlement: Settlement,
    private val context: Context,
    private val from: String,
    private val to: String
) : () -> Unit {
    override fun invoke() {
        if (isParticipant) { onEditSettlement(settlement) }
        else {
            Toast.makeText(context, "Only the payer (" + from + ") or payee (" + to + ")" + " can edit or delete this settlement payment.", Toast.LENGTH_SHORT).show()
        }
    }
}

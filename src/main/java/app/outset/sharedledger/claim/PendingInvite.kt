/*
 * Carries a group plus an invitee's name, optional email or phone, and inviter name.
 */
package app.outset.sharedledger.claim

import app.outset.sharedledger.model.GroupData

data class PendingInvite(
    val group: GroupData,
    val personName: String,
    val email: String?,
    val phone: String?,
    val inviterName: String
)

package app.outset.sharedledger.export

/**
 * A member's share summary: what they paid and their share, with net balance.
 */
data class MemberSpend(
    val personId: String,
    val name: String,
    val paidCents: Long,
    val shareCents: Long,
    val netCents: Long,
)

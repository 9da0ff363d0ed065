package app.outset.sharedledger.model

import java.util.UUID

/**
 * A repayment from one member to another, in whole cents as a Long.
 */
data class Settlement(
    val id: String = UUID.randomUUID().toString(),
    val fromPersonId: String = "",
    val toPersonId: String = "",
    val cents: Long = 0,
    val currency: String = "INR",
    val createdAt: Long = System.currentTimeMillis(),
)

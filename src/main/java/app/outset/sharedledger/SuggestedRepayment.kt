/*
 * One proposed payment from one person to another, in cents.
 */
package app.outset.sharedledger

data class SuggestedRepayment(val fromPersonId: String, val toPersonId: String, val amountCents: Long, val currency: String)

/*
 * Five values naming the channels an invite can go through.
 */
package app.outset.sharedledger.claim

enum class InviteChannel {
    WhatsApp,
    SMS,
    Email,
    ShareSheet,
    CopyLink
}

/*
 * Two values naming how a person is reached: Email, Phone.
 */
package app.outset.sharedledger.claim

enum class ContactMethod { Email, Phone }

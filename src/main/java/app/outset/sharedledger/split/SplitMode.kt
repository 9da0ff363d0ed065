/*
 * Lists the four split modes, each with a label and short badge.
 */
package app.outset.sharedledger.split

enum class SplitMode(val displayName: String, val badge: String) { Equally("Equally", "="), Exact("Exact", "123"), Percentage("Percent", "%"), Shares("Shares", "2x") }

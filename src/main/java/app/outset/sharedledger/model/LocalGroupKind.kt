/*
 * Pairs each group kind's display name with a symbol name.
 */
package app.outset.sharedledger.model

enum class LocalGroupKind(val rawValue: String, val symbol: String) {
    Trip("Trip", "water.waves"),
    Home("Home", "house"),
    Shared("Shared", "person.3")
}

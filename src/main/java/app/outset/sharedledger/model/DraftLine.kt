/*
 * Holds one editable item line, with its amount kept as unparsed text and its people as a set, so
 * no entry repeats.
 */
package app.outset.sharedledger.model

import java.util.UUID

data class DraftLine(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val amount: String = "",
    val people: Set<String> = emptySet(),
)

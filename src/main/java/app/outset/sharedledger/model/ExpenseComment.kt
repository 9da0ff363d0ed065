/*
 * Records one remark on an expense: the author's id and name, the text, and a creation time in
 * epoch milliseconds.
 */
package app.outset.sharedledger.model

import java.util.UUID

data class ExpenseComment(
    val id: String = UUID.randomUUID().toString(),
    val authorId: String = "",
    val authorName: String = "",
    val text: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)

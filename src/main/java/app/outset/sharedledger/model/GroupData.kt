/*
 * Models one shared group as an immutable value.
 */
package app.outset.sharedledger.model

import java.util.UUID

/**
 * Defaults give each instance a fresh random UUID id, a subtitle and symbol matching
 * LocalGroupKind.Shared, and empty lists.
 */
data class GroupData(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val subtitle: String = "Shared",
    val symbol: String = "person.3",
    val people: List<Person> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    val settlements: List<Settlement> = emptyList(),
    val simplifyDebts: Boolean = true,
    val createdBy: String? = null,
    val memberIds: List<String> = emptyList(),
    val invitedEmails: List<String> = emptyList(),
    val invitedPhones: List<String> = emptyList()
)

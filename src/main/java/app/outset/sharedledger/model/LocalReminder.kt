/*
 * Describes one reminder for a group member; fireDate defaults to the instance's creation time.
 */
package app.outset.sharedledger.model

import java.util.Date
import java.util.UUID

data class LocalReminder(
    val id: String = UUID.randomUUID().toString(),
    val groupId: String = "",
    val groupName: String = "",
    val recipientId: String = "",
    val recipientName: String = "",
    val message: String = "",
    val fireDate: Date = Date()
)

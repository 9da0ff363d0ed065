/*
 * A group member with optional email and phone and a random default id.
 */
package app.outset.sharedledger.model

import java.util.UUID

data class Person(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
    val isRegistered: Boolean = false
)

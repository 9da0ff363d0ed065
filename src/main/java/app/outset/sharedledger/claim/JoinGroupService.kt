package app.outset.sharedledger.claim

import android.net.Uri
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import com.google.firebase.firestore.FirebaseFirestore

object JoinGroupService {
    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    fun parseGroupId(uri: Uri?): String? {
        if (uri == null) return null

        val fromQuery = uri.getQueryParameter("group")
            ?: uri.getQueryParameter("groupId")
            ?: uri.getQueryParameter("id")
        if (!fromQuery.isNullOrBlank()) {
            return fromQuery.trim()
        }

        val segments = uri.pathSegments
        if (segments.isNotEmpty()) {
            val joinIndex = segments.indexOf("join")
            if (joinIndex != -1 && joinIndex + 1 < segments.size) {
                val candidate = segments[joinIndex + 1]
                if (candidate.isNotBlank()) {
                    return candidate.trim()
                }
            }
        }

        if (uri.scheme == "fairshare" && uri.host != "join") {
            val host = uri.host
            if (!host.isNullOrBlank()) return host.trim()
        }

        return null
    }

    fun fetchGroup(groupId: String, onResult: (GroupData?) -> Unit) {
        if (groupId.isBlank()) {
            onResult(null)
            return
        }
        db.collection("groups").document(groupId)
            .get()
            .addOnSuccessListener { snapshot ->
                val group = if (snapshot.exists()) {
                    snapshot.toObject(GroupData::class.java)?.copy(id = snapshot.id)
                } else {
                    null
                }
                onResult(group)
            }
            .addOnFailureListener {
                onResult(null)
            }
    }

    fun joinGroup(
        group: GroupData,
        currentUser: Person,
        onComplete: (success: Boolean, group: GroupData?) -> Unit
    ) {
        val normalizedEmail = currentUser.email?.lowercase()?.trim()
        val normalizedPhone = currentUser.phone?.filter { it.isDigit() }

        // Match an existing member by id, or an unclaimed placeholder by email or the last 10 digits of the phone number.
        val existingPlaceholderIndex = group.people.indexOfFirst { person ->
            person.id == currentUser.id ||
                (person.claimed != true &&
                    ((!normalizedEmail.isNullOrBlank() &&
                        person.email?.lowercase()?.trim() == normalizedEmail) ||
                        (!normalizedPhone.isNullOrBlank() &&
                            person.phone?.filter { it.isDigit() }?.takeLast(10) == normalizedPhone.takeLast(10))))
        }

        val oldPersonId = group.people.getOrNull(existingPlaceholderIndex)
            ?.id
            ?.takeIf { it != currentUser.id }

        val mergedPeople = if (existingPlaceholderIndex != -1) {
            val existingPerson = group.people[existingPlaceholderIndex]
            val newName = if (existingPerson.name.isNotBlank()) {
                existingPerson.name
            } else {
                currentUser.name
            }

            val updatedPerson = existingPerson.copy(
                id = currentUser.id,
                name = newName,
                email = currentUser.email ?: existingPerson.email,
                phone = currentUser.phone ?: existingPerson.phone,
                claimed = true
            )
            group.people.toMutableList().apply {
                set(existingPlaceholderIndex, updatedPerson)
            }
        } else {
            val newPerson = currentUser.copy(claimed = true)
            group.people + newPerson
        }

        val updatedExpenses = if (oldPersonId != null) {
            group.expenses.map { expense ->
                val updatedPayerId = if (expense.payerId == oldPersonId) currentUser.id else expense.payerId
                val updatedShares = expense.shares.map { share ->
                    if (share.personId == oldPersonId) share.copy(personId = currentUser.id) else share
                }
                expense.copy(payerId = updatedPayerId, shares = updatedShares)
            }
        } else {
            group.expenses
        }

        val updatedSettlements = if (oldPersonId != null) {
            group.settlements.map { settlement ->
                settlement.copy(
                    fromPersonId = if (settlement.fromPersonId == oldPersonId) currentUser.id else settlement.fromPersonId,
                    toPersonId = if (settlement.toPersonId == oldPersonId) currentUser.id else settlement.toPersonId
                )
            }
        } else {
            group.settlements
        }

        val updatedGroup = group.copy(
            people = mergedPeople,
            expenses = updatedExpenses,
            settlements = updatedSettlements,
            memberIds = (group.memberIds + currentUser.id).distinct()
        )
        db.collection("groups").document(group.id)
            .set(updatedGroup)
            .addOnSuccessListener { onComplete(true, updatedGroup) }
            .addOnFailureListener { onComplete(false, null) }
    }
}

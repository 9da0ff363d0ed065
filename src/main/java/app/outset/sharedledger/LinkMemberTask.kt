/*
 * Adds a member to a group by email or phone. If ClaimableMemberService.findExistingUser reports
 * an existing user, the member is linked to that user; otherwise a claimable placeholder is
 * created. Inside the lookup callback the code builds a Person, merges it into a copy of the
 * group, adds it to the shared friends state, passes the group to updateGroup and shows a toast.
 * Only an unregistered member also gets a PendingInvite written to pendingInviteData, built from
 * the already updated group.
 */
package app.outset.sharedledger

import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.outset.sharedledger.claim.ClaimableMemberService
import app.outset.sharedledger.claim.PendingInvite
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

internal class LinkMemberTask(
    private val newEmail: String?,
    private val newPhone: String?,
    private val newName: String,
    private val group: GroupData,
    private val updateGroup: (GroupData) -> Unit,
    private val activity: MainActivity,
    private val currentPerson: Person,
    private val friends: MutableState<List<Person>>,
    private val pendingInviteData: MutableState<PendingInvite?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ClaimableMemberService.findExistingUser(newEmail, newPhone) { existingUser ->
            val isRegistered = existingUser != null

            // An unregistered member's id is "temp_" plus the first 8 characters of a random UUID
            // string. Two adds of the same unregistered contact therefore get different ids.
            val personId = existingUser?.id ?: "temp_${UUID.randomUUID().toString().take(8)}"
            // A registered user's stored name is used unless it is blank; otherwise the typed name
            // is used.
            val actualName = if (isRegistered && existingUser.name.isNotBlank()) existingUser.name else newName
            val newPerson = Person(
                id = personId,
                name = actualName,
                email = newEmail ?: existingUser?.email,
                phone = newPhone ?: existingUser?.phone,
                isRegistered = isRegistered
            )

            val updatedGroup = group.copy(
                people = (group.people + newPerson).distinctBy { it.id },
                memberIds = (group.memberIds + personId).distinct(),
                invitedEmails = if (!isRegistered && newEmail != null) (group.invitedEmails + newEmail).distinct() else group.invitedEmails,
                invitedPhones = if (!isRegistered && newPhone != null) (group.invitedPhones + newPhone).distinct() else group.invitedPhones
            )

            if (friends.value.none { it.id == personId }) {
                friends.value = friends.value + newPerson
            }
            updateGroup(updatedGroup)

            if (isRegistered) {
                Toast.makeText(activity, "Linked to registered user $actualName!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "$actualName added as claimable member!", Toast.LENGTH_SHORT).show()
                pendingInviteData.value = PendingInvite(
                    group = updatedGroup,
                    personName = actualName,
                    email = newEmail,
                    phone = newPhone,
                    inviterName = currentPerson.name
                )
            }
        }
    }
}

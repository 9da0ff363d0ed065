/*
 * Turns an incoming link into a group id, loads that group from the Firestore groups collection,
 * and adds the current person to it, alongside a Compose dialog that previews the group before the
 * join. parseGroupId and fetchGroup yield a GroupData that JoinGroupDialog can show. Its confirm
 * button calls joinGroup unless the user is already listed. Joining either claims an unregistered
 * member that matches the user's email or phone, or appends the user as a new member. Expense and
 * settlement ids that pointed at a claimed member are then rewritten. Every Firestore result comes
 * back asynchronously through a callback rather than a return value.
 */
package app.outset.sharedledger.claim

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.outset.sharedledger.currency.CurrencyTravelService
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Holds no state of its own; each call reaches Firestore afresh and answers through the callback
 * it is given.
 */
object JoinGroupService {
    /**
     * Read through a getter, so every use asks FirebaseFirestore.getInstance() instead of keeping
     * a reference in the object.
     */
    private val db: FirebaseFirestore
        get() = FirebaseFirestore.getInstance()

    fun parseGroupId(uri: Uri?): String? {
        if (uri == null) return null

        // Parameter names are tried in the order group, groupId, id; the elvis chain moves on only
        // when a parameter is absent.
        val fromQuery = uri.getQueryParameter("group")
            ?: uri.getQueryParameter("groupId")
            ?: uri.getQueryParameter("id")
        if (!fromQuery.isNullOrBlank()) {
            return fromQuery.trim()
        }

        val segments = uri.pathSegments
        if (segments.isNotEmpty()) {
            // indexOf finds the first join segment; the bounds check keeps a trailing join with
            // nothing after it from reading past the end of the list.
            val joinIndex = segments.indexOf("join")
            if (joinIndex != -1 && joinIndex + 1 < segments.size) {
                val candidate = segments[joinIndex + 1]
                if (candidate.isNotBlank()) {
                    return candidate.trim()
                }
            }
        }

        // Covers links that carry the id in the host position; a host equal to join is never taken
        // as an id.
        if (uri.scheme == "fairshare" && uri.host != "join") {
            val host = uri.host
            if (!host.isNullOrBlank()) return host.trim()
        }

        return null
    }

    /**
     * Reports null in three cases: a blank id, which returns at once without a Firestore call; a
     * missing document; and any read failure. Callers therefore cannot tell these cases apart.
     */
    fun fetchGroup(groupId: String, onResult: (GroupData?) -> Unit) {
        if (groupId.isBlank()) {
            onResult(null)
            return
        }
        db.collection("groups").document(groupId)
            .get()
            .addOnSuccessListener { snapshot ->
                val group = if (snapshot.exists()) {
                    // The id comes from snapshot.id and overrides whatever id field was stored; a
                    // null from toObject also reaches onResult as null.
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

    /**
     * Reports (true, updatedGroup) when the transaction commits and (false, null) on any failure.
     * The passed group supplies the document id, and it is used as a fallback when the stored
     * document cannot be read as GroupData.
     */
    fun joinGroup(
        group: GroupData,
        currentUser: Person,
        onComplete: (success: Boolean, group: GroupData?) -> Unit
    ) {
        val docRef = db.collection("groups").document(group.id)
        // The join is rebuilt from the stored copy inside a transaction, so changes that other
        // members made after this group was fetched are kept.
        db.runTransaction { transaction ->
            val group = transaction.get(docRef).toObject(GroupData::class.java)?.copy(id = group.id) ?: group
            // Email is compared lowercased and trimmed, and phone as digits only, so formatting
            // does not block a match. For example, +1 555-010-0199 and 5550100199 share the last
            // ten digits 5550100199.
            val normalizedEmail = currentUser.email?.lowercase()?.trim()
            val normalizedPhone = currentUser.phone?.filter { it.isDigit() }

            // Match an existing member by id, or an unclaimed placeholder by email or the last 10 digits of the phone number.
            val existingPlaceholderIndex = group.people.indexOfFirst { person ->
                person.id == currentUser.id ||
                    (person.isRegistered != true &&
                        ((!normalizedEmail.isNullOrBlank() &&
                            person.email?.lowercase()?.trim() == normalizedEmail) ||
                            (!normalizedPhone.isNullOrBlank() &&
                                person.phone?.filter { it.isDigit() }?.takeLast(10) == normalizedPhone.takeLast(10))))
            }

            // Set only when the matched entry has a different id than the user. Matching the
            // user's own id, or finding no match (getOrNull(-1) is null), leaves it null and skips
            // the id rewrites below.
            val oldPersonId = group.people.getOrNull(existingPlaceholderIndex)
                ?.id
                ?.takeIf { it != currentUser.id }

            // A matched entry keeps its position and its non-blank name and takes the user's id.
            // It takes the user's email and phone only where those are non-null. With no match,
            // the user is appended instead. Either way the entry ends up marked registered.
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
                    isRegistered = true
                )
                group.people.toMutableList().apply {
                    set(existingPlaceholderIndex, updatedPerson)
                }
            } else {
                val newPerson = currentUser.copy(isRegistered = true)
                group.people + newPerson
            }

            // Each expense payer and share that pointed at the claimed entry's old id moves to the
            // user's id, so amounts follow the claimed member. When oldPersonId is null, the list
            // passes through unchanged.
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

            // Both ends of a settlement get the same rewrite, so payments recorded to or from the
            // claimed entry stay with that member.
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

            // distinct() keeps memberIds free of duplicates when the user was already listed.
            val updatedGroup = group.copy(
                people = mergedPeople,
                expenses = updatedExpenses,
                settlements = updatedSettlements,
                memberIds = (group.memberIds + currentUser.id).distinct()
            )
            // set replaces the whole document with the rebuilt group, and the returned group
            // becomes the task result handed to onComplete. Firestore may rerun this block if the
            // document changes before commit, which is why everything is derived from
            // transaction.get.
            transaction.set(docRef, updatedGroup)
            updatedGroup
        }
            .addOnSuccessListener { onComplete(true, it) }
            .addOnFailureListener { onComplete(false, null) }
    }
}

// Theme constants
private val Paper = Color(0xFFF5F5ED)
/**
 * Visible across the module, unlike Paper, which stays private to this file; here it tints the
 * already-member banner.
 */
internal val Lime = Color(0xFFC9E86D)

/**
 * Dialog that previews a shared group and lets the current user join it.
 */
@Composable
fun JoinGroupDialog(
    group: GroupData,
    currentUser: Person,
    onDismiss: () -> Unit,
    onJoinSuccess: (GroupData) -> Unit
) {
    // Kept with remember, so the flag and the message survive recomposition but start over
    // whenever the dialog re-enters composition.
    val isJoining = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Sums cents over all expenses and is recomputed only when the expense list changes. For
    // example, expenses of 1250, 800 and 450 cents give 2500.
    val totalCents = remember(group.expenses) { group.expenses.sumOf { it.cents } }
    // The first expense's currency labels the whole total, and INR is used when there are no
    // expenses.
    val currency = remember(group.expenses) { group.expenses.firstOrNull()?.currency ?: "INR" }
    
    // Counts the user as a member if their id is in memberIds or matches any person's id. It reads
    // the group as passed in, not the stored copy.
    val isMember = remember(group, currentUser.id) {
        group.memberIds.contains(currentUser.id) || group.people.any { it.id == currentUser.id }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Join Shared Group",
                color = DarkTeal,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Group Card Preview
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Paper)
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            text = group.title,
                            color = DarkTeal,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(4.dp))
                        // Subtitle, member count and expense count share one line, separated by
                        // middle dots.
                        Text(
                            text = "${group.subtitle} · ${group.people.size} members · ${group.expenses.size} expenses",
                            color = MutedText,
                            fontSize = 12.sp
                        )
                        // The total line is hidden when the sum is zero, and also when it is
                        // negative.
                        if (totalCents > 0) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = "Total recorded expenses: ${CurrencyTravelService.format(totalCents, currency)}",
                                color = Teal,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                // Members List Preview
                Text(
                    text = "Members in this group:",
                    color = MutedText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )

                // Row of participants
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Show at most 5 members
                    group.people.take(5).forEach { person ->
                        Column(
                            modifier = Modifier.width(52.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .background(Teal.copy(alpha = 0.15f), CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // The avatar shows the uppercased first character of the name, or
                                // a question mark when the name is empty.
                                Text(
                                    text = person.name.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                                    color = Teal,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(Modifier.height(2.dp))
                            // Only the text before the first space is shown; a name with no space
                            // appears whole.
                            Text(
                                text = person.name.substringBefore(" "),
                                color = DarkTeal,
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center,
                                maxLines = 1
                            )
                        }
                    }
                }

                // Status Message
                if (isMember) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = Lime.copy(alpha = 0.35f)
                    ) {
                        Text(
                            text = "✓ You are already a member of this group",
                            modifier = Modifier.padding(10.dp),
                            color = DarkTeal,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    Text(
                        text = "You will be added to this group as \"${currentUser.name}\" and can track, add, and settle balances with friends.",
                        color = DarkTeal,
                        fontSize = 13.sp
                    )
                }

                // Shown after a failed join and cleared when the next join attempt starts.
                errorMessage.value?.let { err ->
                    Text(err, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !isJoining.value,
                onClick = {
                    if (isMember) {
                        // Users already listed skip the Firestore write and get back the group
                        // exactly as shown.
                        onJoinSuccess(group)
                        return@Button
                    }
                    isJoining.value = true
                    errorMessage.value = null
                    JoinGroupService.joinGroup(group, currentUser) { success, updatedGroup ->
                        isJoining.value = false
                        // Both values are checked because a failed join reports false together
                        // with a null group.
                        if (success && updatedGroup != null) {
                            onJoinSuccess(updatedGroup)
                        } else {
                            errorMessage.value = "Failed to join group. Please check connection and try again."
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Teal),
                shape = RoundedCornerShape(8.dp)
            ) {
                // While a join runs, a spinner sits beside the label and both buttons stay
                // disabled, so the join cannot be started twice.
                if (isJoining.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    text = if (isMember) "Open Group" else "Join Group as ${currentUser.name}",
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !isJoining.value,
                onClick = onDismiss
            ) {
                // Cancel only calls onDismiss, and it is disabled while a join is in progress.
                Text("Cancel", color = MutedText)
            }
        }
    )
}

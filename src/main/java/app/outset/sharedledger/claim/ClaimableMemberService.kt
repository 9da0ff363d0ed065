/*
 * Links Firebase users to the people listed in shared groups, and sends invitations to join those
 * groups. A signed-in user's profile is merged into the "users" collection, and findExistingUser
 * later searches that collection by email and then by phone. claimPendingInvitations finds groups
 * whose invited lists hold the user's email or phone, and rewrites each one so the placeholder
 * person's id becomes the user's uid everywhere it appears. dispatchInvite builds one message and
 * hands it to WhatsApp, SMS, email, the system share sheet or the clipboard, and falls back to the
 * share sheet when the chosen app can't be started. Every Firestore call is asynchronous: results
 * arrive through callbacks, and writes are not awaited.
 */
package app.outset.sharedledger.claim

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging

object ClaimableMemberService {

    /**
     * Looked up on each call instead of cached, so every query here goes to the default
     * FirebaseFirestore instance.
     */
    private fun getDb() =
        FirebaseFirestore.getInstance()

    fun buildJoinUrl(groupId: String): String {
        return "https://ledger-invite.example/join?id=$groupId"
    }

    fun buildInviteMessage(groupTitle: String, inviterName: String, groupId: String): String {
        return "Hey! $inviterName added you to '$groupTitle' on FairShare to split expenses. See the balance sheet and join here:\n${buildJoinUrl(groupId)}"
    }

    fun saveUserProfile(user: FirebaseUser, phoneOverride: String? = null) {
        val emailValue = user.email?.lowercase()?.trim() ?: ""
        val phoneValue = phoneOverride ?: user.phoneNumber ?: ""
        val nameValue = user.displayName ?: if (emailValue.isNotBlank()) emailValue.substringBefore("@") else "User"

        val profileData = hashMapOf(
            "uid" to user.uid,
            "name" to nameValue,
            "email" to emailValue,
            "phone" to phoneValue,
            "updatedAt" to System.currentTimeMillis()
        )
        // Merge keeps fields this map lacks, such as fcmTokens, so refreshing the profile doesn't
        // wipe them; the write is not awaited.
        getDb().collection("users").document(user.uid)
            .set(profileData, SetOptions.merge())
            .addOnFailureListener {
                // Background write failure, non-critical to logic flow
            }

        // Store this device's FCM token on the profile
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (!token.isNullOrBlank()) {
                // arrayUnion adds the token only if it is absent, so repeated sign-ins on one
                // device leave one entry and tokens from other devices stay.
                getDb().collection("users").document(user.uid).set(
                    mapOf("fcmTokens" to FieldValue.arrayUnion(token)),
                    SetOptions.merge()
                )
            }
        }
    }

    fun findExistingUser(email: String?, phone: String?, onFound: (Person?) -> Unit) {
        val cleanEmail = email?.lowercase()?.trim()?.takeIf { it.isNotBlank() }
        // Keeps only digits and '+', e.g. "+1 (555) 010-2030" becomes "+15550102030"; a blank
        // result becomes null so that lookup is skipped.
        val cleanPhone = phone?.replace(Regex("[^0-9+]"), "")?.takeIf { it.isNotBlank() }

        // 1. Query by email, falling back to phone when nothing is found or the query fails
        if (cleanEmail != null) {
            // limit(1) means only the first returned document counts if several profiles share
            // this email.
            getDb().collection("users").whereEqualTo("email", cleanEmail).limit(1).get()
                .addOnSuccessListener { querySnapshot ->
                    val doc = querySnapshot.documents.firstOrNull()
                    if (doc != null) {
                        // Falls back to the document id, which saveUserProfile sets to the uid.
                        val uid = doc.getString("uid") ?: doc.id
                        val name = doc.getString("name") ?: ""
                        // The returned Person carries the caller's cleaned email and phone, not
                        // the values stored on the profile.
                        onFound(
                            Person(
                                id = uid,
                                name = name,
                                email = cleanEmail,
                                phone = cleanPhone,
                                isRegistered = true
                            )
                        )
                    } else if (cleanPhone != null) {
                        checkPhone(cleanPhone, cleanEmail, onFound)
                    } else {
                        onFound(null)
                    }
                }
                .addOnFailureListener {
                    // A failed email query is treated like no match, so the phone lookup still
                    // gets its chance.
                    if (cleanPhone != null) {
                        checkPhone(cleanPhone, cleanEmail, onFound)
                    } else {
                        onFound(null)
                    }
                }
            return
        }

        // 2. Query by phone
        if (cleanPhone != null) {
            checkPhone(cleanPhone, null, onFound)
            return
        }

        // With neither email nor phone, the callback runs at once, before any query.
        onFound(null)
    }

    /**
     * The email argument only fills in the result; a missing document or a failed query both
     * report null.
     */
    private fun checkPhone(cleanPhone: String, email: String?, onFound: (Person?) -> Unit) {
        getDb().collection("users").whereEqualTo("phone", cleanPhone).limit(1).get()
            .addOnSuccessListener { querySnapshot ->
                val doc = querySnapshot.documents.firstOrNull()
                if (doc != null) {
                    val uid = doc.getString("uid") ?: doc.id
                    val name = doc.getString("name") ?: ""
                    onFound(
                        Person(
                            id = uid,
                            name = name,
                            email = email,
                            phone = cleanPhone,
                            isRegistered = true
                        )
                    )
                } else {
                    onFound(null)
                }
            }
            .addOnFailureListener {
                onFound(null)
            }
    }

    fun claimPendingInvitations(currentUser: FirebaseUser, onClaimed: (Int) -> Unit) {
        // The profile write is started but not awaited; the group queries below don't depend on
        // it.
        saveUserProfile(currentUser)

        val email = currentUser.email?.lowercase()?.trim()?.takeIf { it.isNotBlank() }
        // Uses the same digits-and-plus rule as the invite lists, so the comparisons below line
        // up.
        val phone = currentUser.phoneNumber?.replace(Regex("[^0-9+]"), "")?.takeIf { it.isNotBlank() }

        // Nothing to match on, so the callback gets zero at once.
        if (email == null && phone == null) {
            onClaimed(0)
            return
        }

        // Shared by both local functions, so the email pass and the phone pass add to one total.
        var claimedCount = 0

        // Replaces the invited placeholder member with the signed-in user in every matching group
        fun processGroupDocs(docs: List<DocumentSnapshot>) {
            for (doc in docs) {
                // Documents that can't be mapped to GroupData are skipped, and the id comes from
                // the document rather than its fields.
                val group = doc.toObject(GroupData::class.java)?.copy(id = doc.id) ?: continue

                // Only the first person matching by email or by phone is replaced in each group.
                val matchedPerson = group.people.find { person ->
                    (email != null && person.email?.lowercase()?.trim() == email) ||
                    (phone != null && person.phone?.replace(Regex("[^0-9+]"), "") == phone)
                }

                // A person whose id is already the uid was claimed before, so the group isn't
                // rewritten or counted again.
                if (matchedPerson != null && matchedPerson.id != currentUser.uid) {
                    val oldId = matchedPerson.id
                    val newId = currentUser.uid
                    // The name the inviter typed is kept; the account's display name is used only
                    // when it is blank.
                    val newName = if (matchedPerson.name.isNotBlank()) matchedPerson.name else (currentUser.displayName ?: "Member")

                    val updatedPeople = group.people.map { p ->
                        if (p.id == oldId) {
                            p.copy(
                                id = newId,
                                name = newName,
                                email = if (email != null) email else p.email,
                                phone = if (phone != null) phone else p.phone,
                                isRegistered = true
                            )
                        } else p
                    }

                    // E.g. memberIds [a, p1] with oldId p1 and newId u becomes [a, u]; distinct()
                    // avoids a second u if the user was already a member.
                    val updatedMemberIds = (group.memberIds.filter { it != oldId } + newId).distinct()

                    val updatedInvitedEmails = if (email != null) {
                        // Removing the user's entries means later whereArrayContains queries no
                        // longer return this group.
                        group.invitedEmails.filter { it.lowercase().trim() != email }
                    } else group.invitedEmails

                    val updatedInvitedPhones = if (phone != null) {
                        group.invitedPhones.filter { it.replace(Regex("[^0-9+]"), "") != phone }
                    } else group.invitedPhones

                    // Payer and share ids are rewritten so every existing balance now belongs to
                    // the user.
                    val updatedExpenses = group.expenses.map { ex ->
                        ex.copy(
                            payerId = if (ex.payerId == oldId) newId else ex.payerId,
                            shares = ex.shares.map { sh ->
                                if (sh.personId == oldId) sh.copy(personId = newId) else sh
                            }
                        )
                    }

                    val updatedSettlements = group.settlements.map { st ->
                        st.copy(
                            fromPersonId = if (st.fromPersonId == oldId) newId else st.fromPersonId,
                            toPersonId = if (st.toPersonId == oldId) newId else st.toPersonId
                        )
                    }

                    val updatedGroup = group.copy(
                        people = updatedPeople,
                        expenses = updatedExpenses,
                        settlements = updatedSettlements,
                        memberIds = updatedMemberIds,
                        invitedEmails = updatedInvitedEmails,
                        invitedPhones = updatedInvitedPhones
                    )

                    // set() without merge replaces the whole document with updatedGroup, and
                    // failures are not observed.
                    getDb().collection("groups").document(group.id).set(updatedGroup)
                    claimedCount++
                }
            }
            // The count is the number of group writes issued, not ones confirmed, since set() is
            // not awaited.
        }

        // The phone query runs after the email query, so a group that invited the user by phone
        // is claimed too. onClaimed is called once, with the count from both queries.
        fun claimByPhone() {
            // With no phone, the total from the email pass is reported straight away.
            if (phone == null) return onClaimed(claimedCount)
            getDb().collection("groups")
                .whereArrayContains("invitedPhones", phone)
                .get()
                .addOnSuccessListener { snapshot ->
                    processGroupDocs(snapshot.documents)
                    onClaimed(claimedCount)
                }
                .addOnFailureListener {
                    onClaimed(claimedCount)
                }
        }

        // Both outcomes of the email query continue to claimByPhone, so onClaimed runs once
        // whether that query succeeds or fails.
        if (email != null) {
            getDb().collection("groups")
                .whereArrayContains("invitedEmails", email)
                .get()
                .addOnSuccessListener { snapshot ->
                    processGroupDocs(snapshot.documents)
                    claimByPhone()
                }
                .addOnFailureListener {
                    claimByPhone()
                }
            return
        }

        claimByPhone()
    }

    fun dispatchInvite(
        context: Context,
        group: GroupData,
        fromPersonName: String,
        inviteeName: String,
        inviteeEmail: String?,
        inviteePhone: String?,
        channel: InviteChannel
    ) {
        // Built once for every channel; CopyLink uses only the join URL.
        val message = buildInviteMessage(group.title, fromPersonName, group.id)

        when (channel) {
            InviteChannel.WhatsApp -> {
                // WhatsApp takes digits only, so '+' is dropped too, e.g. "+1 555-0100" becomes
                // "15550100"; with no number the link carries just the text.
                val cleanPhone = inviteePhone?.replace(Regex("[^0-9]"), "") ?: ""
                val uri = if (cleanPhone.isNotBlank()) {
                    "https://api.whatsapp.com/send?phone=$cleanPhone&text=${Uri.encode(message)}"
                } else {
                    "https://api.whatsapp.com/send?text=${Uri.encode(message)}"
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                    // NEW_TASK lets startActivity work when the context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // If no app handles the link, startActivity throws and the generic share sheet is
                // used instead.
                runCatching {
                    context.startActivity(intent)
                }.onFailure {
                    dispatchGenericShare(context, message, group.title)
                }
            }
            InviteChannel.SMS -> {
                // The phone is passed as typed; a bare "smsto:" opens the SMS app with no
                // recipient filled in.
                val uri = if (!inviteePhone.isNullOrBlank()) Uri.parse("smsto:$inviteePhone") else Uri.parse("smsto:")
                val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
                    putExtra("sms_body", message)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                runCatching {
                    context.startActivity(intent)
                }.onFailure {
                    dispatchGenericShare(context, message, group.title)
                }
            }
            InviteChannel.Email -> {
                // ACTION_SENDTO with a mailto: URI limits the choice to email apps; the recipient
                // array is added only when an email exists.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                    if (!inviteeEmail.isNullOrBlank()) {
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(inviteeEmail))
                    }
                    putExtra(Intent.EXTRA_SUBJECT, "Join '${group.title}' on FairShare")
                    putExtra(Intent.EXTRA_TEXT, message)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                runCatching {
                    context.startActivity(intent)
                }.onFailure {
                    dispatchGenericShare(context, message, group.title)
                }
            }
            InviteChannel.ShareSheet -> {
                dispatchGenericShare(context, message, group.title)
            }
            InviteChannel.CopyLink -> {
                // If the service isn't a ClipboardManager nothing is copied, yet the toast still
                // appears.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                val joinUrl = buildJoinUrl(group.id)
                val clip = ClipData.newPlainText("FairShare Invite Link", joinUrl)
                clipboard?.setPrimaryClip(clip)
                Toast.makeText(context, "Invite link copied to clipboard!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Used as the fallback for the app-specific channels; its own startActivity isn't wrapped, so
     * an exception here reaches dispatchInvite's caller.
     */
    private fun dispatchGenericShare(context: Context, message: String, groupTitle: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Join '$groupTitle' on FairShare")
            putExtra(Intent.EXTRA_TEXT, message)
        }
        // The chooser, not the inner intent, is started, so it carries NEW_TASK for non-Activity
        // contexts.
        val chooser = Intent.createChooser(intent, "Invite friend via...").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}

/*
 * Covers adding people to a group and claiming invitations later. MembersAndInvitesTest signs in
 * Asha, opens a freshly seeded group and adds members by name and email. It checks linking to a
 * registered user, placeholders with temp_ ids, and the join link and invite text from
 * ClaimableMemberService. ClaimAtSignUpTest starts signed out and checks that a new account, or a
 * direct claimPendingInvitations call, replaces a placeholder id with the user's uid in people,
 * memberIds and expenses.
 */
package app.outset.sharedledger

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.outset.sharedledger.claim.ClaimableMemberService
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.ExpenseShare
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
class MembersAndInvitesTest {
    private val host = FirebaseHost(signedInAs = "Asha")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val db get() = FirebaseFirestore.getInstance()
    private val me get() = FirebaseAuth.getInstance().currentUser!!.uid

    /**
     * The seeded group holds only the signed-in user, so any person found afterwards was added by
     * the test.
     */
    private fun openNewGroup(): GroupData {
        val group = GroupData(title = "Flat ${UUID.randomUUID().toString().take(6)}", people = listOf(Person(me, "Asha")), memberIds = listOf(me))
        db.collection("groups").document(group.id).set(group)
        compose.waitForIdle()
        compose.onNodeWithText(group.title).performClick()
        return group
    }

    /**
     * This fills and submits the add-member form; waitForIdle lets the lookup and the save finish
     * before the caller reads the stored group.
     */
    private fun addMember(name: String, email: String) {
        compose.onNodeWithText("Add Member to Group").performClick()
        compose.onNodeWithText("Full name").performTextInput(name)
        compose.onNodeWithText("Email Address").performTextInput(email)
        compose.onNodeWithText("Add Member").performClick()
        compose.waitForIdle()
    }

    @Test
    fun aRegisteredUserFoundByEmailIsLinked() {
        val email = uniqueEmail()
        // A users document keyed by uid with this email is what the add-member lookup has to find.
        db.collection("users").document("dev-uid").set(mapOf("uid" to "dev-uid", "name" to "Dev Patel", "email" to email))
        val group = openNewGroup()
        // The email is typed in upper case, so the lookup must ignore letter case. The typed name
        // Devika must lose to the stored name Dev Patel.
        addMember("Devika", email.uppercase())

        val linked = storedGroup(group.id).people.single { it.id == "dev-uid" }
        assertEquals("Dev Patel" to true, linked.name to linked.isRegistered)
        // Linking must also add the found uid to memberIds, not only to people.
        assertTrue("dev-uid" in storedGroup(group.id).memberIds)
        assertEquals("Linked to registered user Dev Patel!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownEmailBecomesAClaimableMemberWithAnInvite() {
        val email = uniqueEmail()
        val group = openNewGroup()
        addMember("Sam Rivera", email)

        val saved = storedGroup(group.id)
        val placeholder = saved.people.single { it.name == "Sam Rivera" }
        // An email with no matching user yields an unregistered placeholder whose id starts with
        // temp_, and the email is also recorded in invitedEmails for a later claim.
        assertTrue(placeholder.id.startsWith("temp_"))
        assertFalse(placeholder.isRegistered)
        assertEquals(listOf(email), saved.invitedEmails)
        compose.onNodeWithText("Invite Sam Rivera").assertIsDisplayed()

        compose.onNodeWithText("Copy Invite Link").performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // The copied text must be exactly the group's join URL as ClaimableMemberService builds
        // it.
        assertEquals(ClaimableMemberService.buildJoinUrl(group.id), clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun theInviteIconSharesTheInvitationAndJoinLink() {
        val group = openNewGroup()
        // The icon starts a share chooser, and the inner intent in EXTRA_INTENT carries the text
        // built from the group title, the inviter's name and the group id.
        compose.onNodeWithContentDescription("Invite Friends").performClick()

        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(ClaimableMemberService.buildInviteMessage(group.title, "Asha", group.id), share.getStringExtra(Intent.EXTRA_TEXT))
    }
}

/** Sign-up side of an invitation: the placeholder that a member added by email is taken over. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
class ClaimAtSignUpTest {
    private val host = FirebaseHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun signingUpWithAnInvitedEmailClaimsThePlaceholderAndItsExpenses() {
        val email = uniqueEmail()
        // The placeholder carries the invited email, and the seeded expense is both paid by and
        // split with it, so the claim must rewrite payerId and every share.
        val placeholder = Person("temp_${UUID.randomUUID().toString().take(8)}", "Sam", email = email)
        val group = GroupData(
            title = "Band ${UUID.randomUUID().toString().take(6)}",
            people = listOf(Person("owner", "Olga", isRegistered = true), placeholder),
            memberIds = listOf("owner", placeholder.id),
            invitedEmails = listOf(email),
            expenses = listOf(Expense(title = "Rehearsal room", cents = 2000, payerId = placeholder.id, shares = listOf(ExpenseShare("owner", 1000), ExpenseShare(placeholder.id, 1000))))
        )
        val db = FirebaseFirestore.getInstance()
        db.collection("groups").document(group.id).set(group)

        compose.onNodeWithText("New here? Create an account").performClick()
        compose.onNodeWithText("Full Name").performTextInput("Samira")
        compose.onNodeWithText("Email Address").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("secret123")
        // Creating the account is the only trigger here; the test never calls the claim service
        // itself.
        compose.onNodeWithText("Create Account").performClick()
        compose.waitForIdle()

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val claimed = storedGroup(group.id)
        // The new uid takes the placeholder's place after owner, keeping the same order in people
        // and memberIds.
        assertEquals(listOf("owner", uid), claimed.people.map { it.id })
        assertEquals(listOf("owner", uid), claimed.memberIds)
        // invitedEmails is emptied once the invitation is claimed.
        assertTrue(claimed.invitedEmails.isEmpty())
        assertEquals(uid, claimed.expenses.single().payerId)
        assertEquals(listOf("owner", uid), claimed.expenses.single().shares.map { it.personId })
        // The toast reports how many groups were claimed, which is one here.
        assertEquals("Claimed your place in 1 group(s)!", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(group.title).assertIsDisplayed()
    }

    @Test
    fun aUserWithEmailAndPhoneAlsoClaimsAGroupThatInvitedOnlyThePhone() {
        // A random phone number keeps this group's invitation from matching any other test data.
        val phone = "+1555${(1000000..9999999).random()}"
        val placeholder = Person("temp_${UUID.randomUUID().toString().take(8)}", "Sam", phone = phone)
        val group = GroupData(
            title = "Choir ${UUID.randomUUID().toString().take(6)}",
            people = listOf(Person("owner", "Olga", isRegistered = true), placeholder),
            memberIds = listOf("owner", placeholder.id),
            invitedPhones = listOf(phone)
        )
        FirebaseFirestore.getInstance().collection("groups").document(group.id).set(group)

        // The user is built directly with a uid, an unrelated email, a name and the phone, so only
        // the phone can match invitedPhones.
        val user = FirebaseUser("uid-${UUID.randomUUID()}", uniqueEmail(), "Samira", phone)
        // Starting at -1 tells a callback that never ran apart from one that reported zero claimed
        // groups.
        var claimed = -1
        ClaimableMemberService.claimPendingInvitations(user) { claimed = it }
        compose.waitForIdle()

        assertEquals(1, claimed)
        assertEquals(listOf("owner", user.uid), storedGroup(group.id).memberIds)
    }
}

/*
 * Starts MainActivity from links and push notifications with nobody signed in, then checks joining
 * a group, signing up while an invitation is open, an unknown group id, notification content and
 * token storage. createEmptyComposeRule launches no activity itself, so each test starts one
 * through ActivityScenario with the intent under test. Each of those tests closes the activity
 * with use.
 */
package app.outset.sharedledger

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.outset.sharedledger.claim.ClaimableMemberService
import app.outset.sharedledger.claim.JoinGroupService
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Links and notifications that start MainActivity with a group to open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
class JoinAndPushTest {
    /**
     * The host is created without a signed-in user, so each test that needs one creates a fresh
     * account through signIn.
     */
    private val host = FirebaseHost()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val db get() = FirebaseFirestore.getInstance()
    private val context get() = ApplicationProvider.getApplicationContext<FairShareApplication>()

    /**
     * The group has olga as its only member, so whoever opens the link is not yet a member.
     */
    private fun someoneElsesGroup(): GroupData =
        GroupData(title = "Hike ${UUID.randomUUID().toString().take(6)}", people = listOf(Person("olga", "Olga")), memberIds = listOf("olga"))
            .also { db.collection("groups").document(it.id).set(it) }

    /**
     * setClass sends the intent straight to MainActivity, and the link in the data Uri is what the
     * activity parses for the group id.
     */
    private fun open(link: String) =
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java))

    private fun signIn(name: String) {
        val auth = FirebaseAuth.getInstance()
        // result reads the Task immediately and throws if it has not completed. The display name
        // set here is the one that appears in the "Join Group as" text.
        auth.createUserWithEmailAndPassword(uniqueEmail(), "secret123").result.user!!
            .updateProfile(com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName(name).build())
    }

    @Test
    fun aJoinLinkOpenedByASignedInNonMemberJoinsAndOpensTheGroup() {
        signIn("Asha")
        val group = someoneElsesGroup()
        open(ClaimableMemberService.buildJoinUrl(group.id)).use {
            compose.onNodeWithText("Join Group as Asha").assertIsDisplayed()
            // Olga adds an expense while the invitation is open.
            db.collection("groups").document(group.id).update("expenses", listOf(Expense(title = "Snacks", cents = 500, payerId = "olga")))
            compose.onNodeWithText("Join Group as Asha").performClick()
            compose.waitForIdle()

            val uid = FirebaseAuth.getInstance().currentUser!!.uid
            val joined = storedGroup(group.id)
            // The joining user is appended after the existing member, not placed first.
            assertEquals(listOf("olga", uid), joined.memberIds)
            assertEquals(listOf("Snacks"), joined.expenses.map { it.title })
            // The header lists the people's names in that same order.
            compose.onNodeWithText("Olga, Asha").assertIsDisplayed()
        }
    }

    @Test
    fun anUnknownGroupIdSaysSo() {
        signIn("Asha")
        open("fairshare://no-such-group").use {
            compose.onNodeWithText("Group not found").assertIsDisplayed()
        }
    }

    @Test
    fun aLinkOpenedSignedOutShowsTheInvitationAndJoinsAfterSignIn() {
        val group = someoneElsesGroup()
        // Opened while signed out, the link should still show the invitation and keep the group
        // pending until an account exists.
        open("https://ledger-invite.example/join/${group.id}").use {
            compose.onNodeWithText("You've been invited", substring = true).assertIsDisplayed()
            compose.onNodeWithText("New here? Create an account").performClick()
            compose.onNodeWithText("Full Name").performTextInput("Ravi")
            compose.onNodeWithText("Email Address").performTextInput(uniqueEmail())
            compose.onNodeWithText("Password").performTextInput("secret123")
            compose.onNodeWithText("Create Account").performClick()
            compose.waitForIdle()

            // After sign-up the same invitation is offered again, now under the new account's
            // display name.
            compose.onNodeWithText("Join Group as Ravi").assertIsDisplayed()
        }
    }

    @Test
    fun aReceivedMessagePostsANotificationThatOpensTheGroup() {
        val service = Robolectric.setupService(FairShareMessagingService::class.java)
        val data = Bundle().apply {
            putString("title", "New expense")
            putString("body", "Olga added Dinner")
            putString("groupId", "group-42")
        }
        // The message carries only data, and the service builds the notification itself from the
        // title, body and groupId values.
        service.onMessageReceived(RemoteMessage(data))

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Olga added Dinner", shadowOf(notification).contentText)
        // The tap intent must target MainActivity and carry groupId as an extra, which is what
        // lets a tap open that group.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertEquals("group-42", opens.getStringExtra("groupId"))
    }

    @Test
    fun aNewTokenIsStoredForTheSignedInUser() {
        signIn("Asha")
        Robolectric.setupService(FairShareMessagingService::class.java).onNewToken("token-1")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        @Suppress("UNCHECKED_CAST")
        val tokens = db.collection("users").document(uid).get().result.get("fcmTokens") as List<String>
        assertTrue("token-1" in tokens)
    }

    @Test
    fun linksNameTheirGroupInEachForm() {
        // The links cover an id or groupId query parameter, where %20 decodes to spaces that are
        // then trimmed, a path segment after join, and the custom scheme's host. The last two
        // forms carry no group id.
        val ids = listOf(
            "https://ledger-invite.example/join?id=g1", "https://ledger-invite.example/join?groupId=%20g2%20",
            "https://ledger-invite.example/join/g3", "fairshare://g4", "fairshare://join", "https://ledger-invite.example/"
        ).map { JoinGroupService.parseGroupId(Uri.parse(it)) }
        // A custom-scheme host of join, and a link with no id at all, both give null instead of an
        // id.
        assertEquals(listOf("g1", "g2", "g3", "g4", null, null), ids)
    }
}

/*
 * Exercises balances, recording and editing settlements, payment reminders and the activity feed,
 * using groups built by knownGroup. Each test seeds groups straight into Firestore and lets the UI
 * catch up. It then drives MainActivity as the signed-in Asha and checks either the rendered nodes
 * or the group read back through storedGroup.
 */
package app.outset.sharedledger

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.ExpenseShare
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import app.outset.sharedledger.model.Settlement
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
class SettlementsAndBalancesTest {
    private val host = FirebaseHost(signedInAs = "Asha")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val db get() = FirebaseFirestore.getInstance()
    private val me get() = FirebaseAuth.getInstance().currentUser!!.uid

    /**
     * Asha paid 30 for all three, Ben paid 15 for himself and Cal, and Cal has paid Asha 5 back:
     * Asha is owed 15, Ben is even, Cal owes 15.
     */
    private fun knownGroup(simplify: Boolean = true) = GroupData(
        title = "Trip ${UUID.randomUUID().toString().take(6)}",
        people = listOf(Person(me, "Asha"), Person("ben", "Ben"), Person("cal", "Cal", phone = "+91 98765 43210")),
        memberIds = listOf(me),
        simplifyDebts = simplify,
        expenses = listOf(
            Expense(title = "Hotel", cents = 3000, payerId = me, shares = listOf(ExpenseShare(me, 1000), ExpenseShare("ben", 1000), ExpenseShare("cal", 1000))),
            Expense(title = "Snacks", cents = 1500, payerId = "ben", shares = listOf(ExpenseShare("ben", 500), ExpenseShare("cal", 1000)))
        ),
        settlements = listOf(Settlement(fromPersonId = "cal", toPersonId = me, cents = 500))
    )

    /**
     * Writes each group, then waits for idle so the screens show them before the test starts
     * clicking.
     */
    private fun seed(vararg groups: GroupData) {
        groups.forEach { db.collection("groups").document(it.id).set(it) }
        compose.waitForIdle()
    }

    /**
     * Counts matches instead of asserting a single node, because onNodeWithText fails when a text
     * appears more than once, as repayment lines do here.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun suggestedRepaymentsAreFewestTransfersOrPersonToPerson() {
        // Two copies of the same group are seeded, one simplified and one not, with nets of Asha
        // +15, Ben 0 and Cal -15. Simplified shows one line: Cal owes Asha 15.00. Person to person
        // keeps each expense's debt: Ben owes Asha 10.00, Cal owes Ben 10.00, and Cal owes Asha
        // 10.00 less the 5.00 repaid, so 5.00. Hence "Cal owes Asha" and 10.00 each appear twice.
        seed(knownGroup(simplify = true), knownGroup(simplify = false))
        compose.onNodeWithText("Balances").performClick()

        compose.onNodeWithText("Simplified: fewest transfers").assertIsDisplayed()
        compose.onNodeWithText("Person to person").assertIsDisplayed()
        compose.onNodeWithText("₹15.00").assertIsDisplayed()
        assertEquals(2, count("Cal owes Asha"))
        assertEquals(listOf(1, 1, 1), listOf(count("₹5.00"), count("Ben owes Asha"), count("Cal owes Ben")))
        assertEquals(2, count("₹10.00"))
    }

    @Test
    fun aSettlementRecordedFromBalancesSettlesTheGroup() {
        val group = knownGroup()
        seed(group)
        compose.onNodeWithText("Balances").performClick()
        compose.onNodeWithText("Record Settlement").performClick()
        // The dialog is expected to prefill Cal's whole 15.00 debt to Asha, so Record without
        // edits stores 1500 cents from cal to Asha.
        compose.onNodeWithText("From: Cal").assertIsDisplayed()
        compose.onNodeWithText("Record").performClick()
        compose.waitForIdle()

        val recorded = storedGroup(group.id).settlements.last()
        assertEquals(listOf("cal", me, 1500L), listOf(recorded.fromPersonId, recorded.toPersonId, recorded.cents))
        compose.onNodeWithText("All settled up!").assertIsDisplayed()
    }

    @Test
    fun someoneWhoIsNeitherPayerNorPayeeCannotEditASettlement() {
        // Replacing the settlements with one from Ben to Cal leaves Asha, the signed-in user, as
        // neither party.
        val group = knownGroup().copy(settlements = listOf(Settlement(fromPersonId = "ben", toPersonId = "cal", cents = 700)))
        seed(group)
        compose.onNodeWithText(group.title).performClick()
        compose.onNodeWithContentDescription("Restricted to Ben and Cal").assertIsDisplayed()
        compose.onNodeWithText("Ben paid Cal").performClick()
        compose.waitForIdle()

        // The tap only shows a toast naming both parties; the edit dialog never opens.
        assertEquals("Only the payer (Ben) or payee (Cal) can edit or delete this settlement payment.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, count("Edit Settlement"))
    }

    @Test
    fun thePayerCanChangeAndDeleteASettlement() {
        val group = knownGroup()
        seed(group)
        compose.onNodeWithText(group.title).performClick()
        // The last Options button is taken to belong to the only settlement, in which Asha is the
        // payee.
        compose.onAllNodesWithContentDescription("Options").onLast().performClick()
        compose.onNodeWithText("Edit").performClick()
        // Clearing first removes the prefilled 5.00; typing 6 then stores 600 cents.
        compose.onNodeWithText("Amount (INR)").performTextClearance()
        compose.onNodeWithText("Amount (INR)").performTextInput("6")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals(600L, storedGroup(group.id).settlements.single().cents)

        compose.onAllNodesWithContentDescription("Options").onLast().performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete Settlement?").assertIsDisplayed()
        // This second Delete is the dialog's confirm button; the first was the menu item.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()
        assertTrue(storedGroup(group.id).settlements.isEmpty())
    }

    @Test
    fun aUpiIdWithoutAtShowsTheMessage() {
        val group = knownGroup()
        seed(group)
        compose.onNodeWithText(group.title).performClick()
        compose.onNodeWithText("Settle Up").performClick()
        // Once Cal is picked as recipient, the UPI field holds 9876543210@upi. The test finds the
        // field by that text to clear it, then by its label to type a value with no @.
        compose.onNodeWithText("To: Ben").performClick()
        compose.onNodeWithText("Cal").performClick()
        compose.onNodeWithText("9876543210@upi").performTextClearance()
        compose.onNodeWithText("Recipient UPI ID / VPA").performTextInput("9876543210")
        compose.onNodeWithText("Pay via GPay / PhonePe / Paytm").performClick()

        compose.onNodeWithText("Please enter a valid UPI ID (e.g. friend@okhdfcbank or 9876543210@upi)").assertIsDisplayed()
    }

    @Test
    fun aNudgeWritesAPushReminder() {
        val group = knownGroup()
        seed(group)
        compose.onNodeWithText("Balances").performClick()
        compose.onNodeWithText("Nudge").performClick()
        compose.onNodeWithText("Send Push Reminder (App Notification)").performClick()
        compose.waitForIdle()

        // The random title suffix makes the groupTitle filter match only this test's reminder. The
        // amount is Cal's 15.00 debt, sent to Cal with his phone and from Asha.
        val nudge = db.collection("nudges").whereEqualTo("groupTitle", group.title).get().result.documents.single()
        assertEquals(listOf("cal", "Cal", "Asha", "+91 98765 43210"), listOf("toUserId", "toName", "fromName", "toPhone").map { nudge.getString(it) })
        assertEquals(1500L, nudge.get("amountCents"))
    }

    @Test
    fun theActivityFeedListsNewestFirst() {
        val base = knownGroup()
        seed(
            base.copy(
                expenses = base.expenses.mapIndexed { i, e -> e.copy(createdAt = 1_000L + i * 2_000L) },
                settlements = base.settlements.map { it.copy(createdAt = 2_000L) }
            )
        )
        compose.onNodeWithText("Activity").performClick()

        val tops = listOf("Snacks", "Cal paid Asha", "Hotel").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // The tops are already in ascending order only if the three rows appear on screen in that
        // order.
        assertEquals(tops.sorted(), tops)
    }
}

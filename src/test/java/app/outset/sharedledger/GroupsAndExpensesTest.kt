/*
 * Runs MainActivity under Robolectric with a signed-in user and checks, after each UI action, both
 * the screen and the group stored in Firestore. It covers creating a group, adding, editing,
 * deleting and commenting on expenses, split validation, currency conversion, search, due repeats
 * and receipt scanning. Most tests seed a group document with openSeeded, act through visible
 * texts and content descriptions, and read the stored result back with storedGroup. FirebaseHost
 * is the outer rule, so it is in place before the compose rule launches the activity.
 */
package app.outset.sharedledger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.ExpenseShare
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import app.outset.sharedledger.model.RepeatInterval
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
class GroupsAndExpensesTest {
    /**
     * As the outer rule of the chain, this is started before the compose rule launches
     * MainActivity and finished after the activity is gone.
     */
    private val host = FirebaseHost(signedInAs = "Asha")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * These are getters, so each read fetches the instances when a test runs, after the rules have
     * started, rather than when the class is constructed.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * This throws if no user is signed in; every test that uses it depends on the host having
     * signed in the user named Asha.
     */
    private val myId get() = FirebaseAuth.getInstance().currentUser!!.uid

    /**
     * The random suffix makes each seeded title distinct enough for onNodeWithText to find a
     * single node. Only the current uid is in memberIds, while ben and cal appear only as people.
     */
    private fun trio(vararg expenses: Expense) = GroupData(
        title = "Trip ${UUID.randomUUID().toString().take(6)}",
        people = listOf(Person(myId, "Asha", isRegistered = true), Person("ben", "Ben"), Person("cal", "Cal")),
        memberIds = listOf(myId),
        expenses = expenses.toList()
    )

    /**
     * waitForIdle between the write and the click gives the groups list time to show the new title
     * before the test taps it.
     */
    private fun openSeeded(group: GroupData): GroupData {
        db.collection("groups").document(group.id).set(group)
        compose.waitForIdle()
        compose.onNodeWithText(group.title).performClick()
        compose.waitForIdle()
        return group
    }

    /**
     * By default the payer is ben and 3000 cents are split 1500 each between ben and cal, so the
     * payer's own share is one of the two.
     */
    private fun dinner(payer: String = "ben", cents: Long = 3000) =
        Expense(title = "Dinner", cents = cents, payerId = payer, shares = listOf(ExpenseShare("ben", cents / 2), ExpenseShare("cal", cents / 2)))

    /**
     * This leaves the expense form open and unsaved, so each caller chooses whether to Save,
     * Cancel, or change the split mode first.
     */
    private fun fillExpense(title: String, amount: String) {
        compose.onNodeWithText("Add Expense").performClick()
        compose.onNodeWithText("Title").performTextInput(title)
        compose.onNodeWithText("Amount").performTextInput(amount)
    }

    @Test
    fun createGroupSavesItWithMeAsFirstMemberAndIgnoresABlankName() {
        compose.onNodeWithText("Groups").performClick()
        compose.onNodeWithContentDescription("Add Group").performClick()
        // Pressing Create with no name must keep the Create Group dialog open; the query further
        // down then confirms that only the named group was stored.
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithText("Create Group").assertIsDisplayed()

        compose.onNodeWithText("Group Name (e.g. Goa Trip, Flatmates)").performTextInput("Flatmates")
        compose.onNodeWithText("Create").performClick()
        compose.waitForIdle()

        // The query reads back only groups whose memberIds contain the current uid, so a single
        // title also proves the blank attempt stored nothing.
        val mine = db.collection("groups").whereArrayContains("memberIds", myId).get().result.documents
            .map { it.toObject(GroupData::class.java)!! }
        assertEquals(listOf("Flatmates"), mine.map { it.title })
        assertEquals(listOf(myId), mine.single().people.map { it.id })
        compose.onNodeWithText("Flatmates").assertIsDisplayed()
    }

    @Test
    fun anExpenseSplitEquallyAmongThreeShowsItsShares() {
        val group = openSeeded(trio())
        fillExpense("Groceries", "100")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()

        val expense = storedGroup(group.id).expenses.single()
        assertEquals(10000L, expense.cents)
        assertEquals(myId, expense.payerId)
        // The amount typed as 100 is stored as 10000 cents, and with no payer chosen the current
        // user pays. The equal split gives the extra cent to the first of the three people.
        assertEquals(listOf(3334L, 3333L, 3333L), expense.shares.map { it.cents })

        compose.onNodeWithText("Groceries").performClick()
        compose.onNodeWithText("Split breakdown (3 people):").assertIsDisplayed()
        compose.onNodeWithText("₹33.34").assertIsDisplayed()
        // Two rows show 33.33, which would make onNodeWithText fail as ambiguous, so the test
        // counts every matching node instead.
        assertEquals(2, compose.onAllNodesWithText("₹33.33").fetchSemanticsNodes().size)
    }

    @Test
    fun editingAnExpenseChangesItInPlace() {
        val group = openSeeded(trio(dinner()))
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Title").performTextClearance()
        compose.onNodeWithText("Title").performTextInput("Late dinner")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()

        val expense = storedGroup(group.id).expenses.single()
        assertEquals("Late dinner", expense.title)
        // An unchanged id shows that the edit replaced the expense in place rather than adding a
        // second one.
        assertEquals(group.expenses.single().id, expense.id)
        compose.onNodeWithText("Late dinner").assertIsDisplayed()
    }

    @Test
    fun deletingAnExpenseAsksFirstThenRemovesIt() {
        val group = openSeeded(trio(dinner()))
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete Expense?").assertIsDisplayed()
        // This second Delete tap is the dialog's confirm button; the first tap only opened the
        // confirmation from the Options menu.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()

        assertTrue(storedGroup(group.id).expenses.isEmpty())
        compose.onNodeWithText("No expenses yet.").assertIsDisplayed()
    }

    @Test
    fun aForeignCurrencyExpenseIsStoredConverted() {
        val group = openSeeded(trio())
        fillExpense("Museum", "100")
        // The expense is entered in US dollars inside a group that works in INR.
        compose.onNodeWithText("Currency: INR").performClick()
        compose.onNodeWithText("USD · US Dollar").performClick()
        compose.onNodeWithText("\$100.00 ≈", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()

        val expense = storedGroup(group.id).expenses.single()
        assertEquals("INR", expense.currency)
        assertEquals(10000L, expense.originalCents)
        assertEquals("USD", expense.originalCurrency)
        // The expected total inverts the INR-to-USD rate: 10000 × (1 / 0.01156) rounds to 865052
        // INR cents. The entered amount and currency are kept separately in originalCents and
        // originalCurrency.
        assertEquals(Math.round(10000 * (1.0 / 0.01156)), expense.cents)
        // The shares must be computed from the converted total, not from the 10000 that was typed.
        assertEquals(expense.cents, expense.shares.sumOf { it.cents })
    }

    @Test
    fun aCommentIsAddedAndShown() {
        val group = openSeeded(trio(dinner()))
        compose.onNodeWithText("Dinner").performClick()
        compose.onNodeWithText("No discussion notes yet.").assertIsDisplayed()
        compose.onNodeWithText("Write a comment or note...").performTextInput("Tip was in cash")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitForIdle()

        compose.onNodeWithText("Tip was in cash").assertIsDisplayed()
        compose.onNodeWithText("Activity & Comments (1)").assertIsDisplayed()
        val comment = storedGroup(group.id).expenses.single().comments.single()
        // The comment is attributed to the signed-in user, with both the display name and the uid
        // recorded.
        assertEquals("Asha" to myId, comment.authorName to comment.authorId)
    }

    @Test
    fun aCommentKeepsAnExpenseAnotherMemberAddsMeanwhile() {
        val group = openSeeded(trio(dinner()))
        compose.onNodeWithText("Dinner").performClick()
        compose.onNodeWithText("Write a comment or note...").performTextInput("Tip was in cash")
        compose.onNodeWithContentDescription("Send").performClick()
        // This arrayUnion write lands after Send is tapped but before waitForIdle, standing in for
        // another member adding Fuel at the same moment. The assertions below require that the
        // comment's write does not drop Fuel.
        db.collection("groups").document(group.id).update("expenses", FieldValue.arrayUnion(dinner().copy(title = "Fuel")))
        compose.waitForIdle()

        val expenses = storedGroup(group.id).expenses
        assertEquals(listOf("Dinner", "Fuel"), expenses.map { it.title })
        assertEquals("Tip was in cash", expenses.first().comments.single().text)
    }

    @Test
    fun anEvenPercentSplitIsValidForANewAndAnExistingExpense() {
        // The existing shares of 3334, 3333 and 3333 out of 10000 are about 33.34, 33.33 and 33.33
        // percent. Percent mode must treat them as fully allocated, and the new expense's default
        // split too, so Save stays enabled in both cases.
        openSeeded(trio(Expense(title = "Dinner", cents = 10000, payerId = "ben", shares = listOf(ExpenseShare("ben", 3334), ExpenseShare("cal", 3333), ExpenseShare(myId, 3333)))))
        fillExpense("Taxi", "100")
        compose.onNodeWithText("Percent").performClick()
        compose.onNodeWithText("100% fully allocated!").assertIsDisplayed()
        compose.onNodeWithText("Save").assertIsEnabled()
        compose.onNodeWithText("Cancel").performClick()

        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Percent").performClick()
        compose.onNodeWithText("Save").assertIsEnabled()
    }

    @Test
    fun aNegativeExactAmountDoesNotBalanceAnotherOverTheTotal() {
        openSeeded(trio(dinner(cents = 10000)))
        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithText("Exact").performClick()
        // Two fields show 50.00 at first; once the first becomes 150, only one field still matches
        // for the next line. 150 plus -50 equals the 100 total, yet Save must stay disabled, so a
        // negative amount cannot offset an overshoot.
        compose.onAllNodesWithText("50.00")[0].performTextReplacement("150")
        compose.onNodeWithText("50.00").performTextReplacement("-50")

        compose.onNodeWithText("Save").assertIsNotEnabled()
    }

    @Test
    fun searchFindsAnExpenseByPayer() {
        openSeeded(trio(dinner(payer = "ben"), dinner(payer = "cal").copy(title = "Fuel")))
        // Typing the display name Ben, not the id ben, has to match the payer, and Fuel, paid by
        // cal, has to drop out of the list.
        compose.onNodeWithText("Search by title, note, payer...").performTextInput("Ben")
        compose.waitForIdle()

        compose.onNodeWithText("Dinner").assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText("Fuel").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aDueRepeatIsPostedOnceAndMovesOn() {
        // Setting the date one day in the past makes the repeat already due when the app first
        // sees the group.
        val due = System.currentTimeMillis() - 24 * 3600 * 1000L
        val rent = dinner().copy(title = "Rent", repeatInterval = RepeatInterval.WEEKLY, nextRepeatDate = due)
        val group = trio(rent)
        // The group is seeded without opening it, so posting the due copy must happen without any
        // tap.
        db.collection("groups").document(group.id).set(group)
        compose.waitForIdle()

        val expenses = storedGroup(group.id).expenses
        assertEquals(2, expenses.size)
        // The template keeps its id, and its next date moves exactly seven days from the old due
        // time, not from the current time.
        assertEquals(due + 7 * 24 * 3600 * 1000L, expenses.first { it.id == rent.id }.nextRepeatDate)
        val posted = expenses.first { it.id != rent.id }
        // The posted copy has a different id, is dated at the due time rather than the current
        // time, and has no repeat interval, so it is never repeated itself.
        assertEquals(listOf("Rent", due, null), listOf(posted.title, posted.createdAt, posted.repeatInterval))
    }

    @Test
    fun aZeroAmountSavesNothing() {
        val group = openSeeded(trio())
        fillExpense("Taxi", "0")
        // assertIsNotEnabled runs before performClick, and the click is still made to show that
        // tapping a disabled Save stores nothing.
        compose.onNodeWithText("Save").assertIsNotEnabled().performClick()
        compose.waitForIdle()

        assertTrue(storedGroup(group.id).expenses.isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aReceiptImageScansIntoTitleAmountAndCategory() {
        val receipt = File(compose.activity.cacheDir, "receipt.png")
        val bitmap = Bitmap.createBitmap(900, 420, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(android.graphics.Color.WHITE) }
        val paint = Paint().apply { color = android.graphics.Color.BLACK; textSize = 56f; isAntiAlias = true }
        // The lines are drawn 110 px apart. The test then expects CORNER CAFE as the title, the
        // TOTAL line's 11.40 rather than Latte's 4.50 as the amount, and the category Dining.
        listOf("CORNER CAFE", "Latte 4.50", "TOTAL 11.40").forEachIndexed { i, line -> canvas.drawText(line, 40f, 100f + i * 110f, paint) }
        receipt.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        openSeeded(trio())
        compose.onNodeWithText("Add Expense").performClick()
        compose.onNodeWithText("Scan Receipt").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // This answers the image request that the activity started with the saved file's Uri and
        // RESULT_OK, as a picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(receipt)))
        // Recognition runs asynchronously and can be slow, so this polls for the title for up to
        // 30 seconds instead of relying on waitForIdle.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("CORNER CAFE").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("11.40").assertIsDisplayed()
        compose.onNodeWithText("Dining").assertIsDisplayed()
    }
}

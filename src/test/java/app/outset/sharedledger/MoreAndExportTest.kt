/*
 * Drives MainActivity through the More screen and a group's analytics dialog, then checks what is
 * shown as well as what lands in Firestore, the activity's preferences and the cache directory.
 * FirebaseHost is the outer rule, so Firebase is reset and a fresh account named Asha is signed in
 * before the compose rule launches the activity. Tests that need data call seedGroup first, which
 * writes a two-person group and waits for the UI to settle. openAnalytics then expects that
 * group's title to be visible on the current screen.
 */
package app.outset.sharedledger

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.ExpenseShare
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge")
class MoreAndExportTest {
    private val host = FirebaseHost(signedInAs = "Asha")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * These are getters rather than stored values because FirebaseHost clears and re-creates the
     * Firebase instances in before(), which runs after this class is constructed.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val me get() = FirebaseAuth.getInstance().currentUser!!.uid

    private fun seedGroup(): GroupData {
        // The random six-character suffix keeps the title, and with it the CSV file name, unique
        // to the test, so onNodeWithText matches a single node. Asha pays Thali 30.00, Ben pays
        // Ferry 10.00, and each is split evenly.
        val group = GroupData(
            title = "Goa ${UUID.randomUUID().toString().take(6)}",
            people = listOf(Person(me, "Asha"), Person("ben", "Ben")),
            memberIds = listOf(me),
            expenses = listOf(
                Expense(title = "Thali", cents = 3000, payerId = me, category = "Food", shares = listOf(ExpenseShare(me, 1500), ExpenseShare("ben", 1500))),
                Expense(title = "Ferry", cents = 1000, payerId = "ben", category = "Travel", shares = listOf(ExpenseShare(me, 500), ExpenseShare("ben", 500)))
            )
        )
        db.collection("groups").document(group.id).set(group)
        compose.waitForIdle()
        return group
    }

    private fun openAnalytics(group: GroupData) {
        compose.onNodeWithText(group.title).performClick()
        compose.onNodeWithText("View Analytics & Export Report").performClick()
    }

    @Test
    fun theChosenCurrencyIsKeptAcrossARestartAndUsedByANewExpense() {
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Default currency").performClick()
        compose.onNodeWithText("EUR · Euro").performClick()
        // Recreating the activity checks that the chosen currency is read back after a restart,
        // not only held in memory.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("EUR €").assertIsDisplayed()

        val group = seedGroup()
        compose.onNodeWithText("Overview").performClick()
        compose.onNodeWithText(group.title).performClick()
        compose.onNodeWithText("Add Expense").performClick()
        compose.onNodeWithText("Currency: EUR").assertIsDisplayed()
        compose.onNodeWithText("Title").performTextInput("Gelato")
        compose.onNodeWithText("Amount").performTextInput("4")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()

        val saved = storedGroup(group.id)
        assertEquals("EUR", saved.expenses.single { it.title == "Gelato" }.currency)
    }

    @Test
    fun signOutReturnsToTheSignInScreen() {
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Sign Out").performClick()

        compose.onNodeWithText("Sign in to split expenses with friends").assertIsDisplayed()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun clearDataEmptiesTheLocalCache() {
        seedGroup()
        val prefs = compose.activity.getPreferences(Context.MODE_PRIVATE)
        // Seeding must have reached the activity's own preferences file under the key groups;
        // otherwise the later empty check would prove nothing.
        assertTrue(prefs.getString("groups", "")!!.contains("Thali"))
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Clear Local Data").performClick()
        compose.waitForIdle()

        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun theAnalyticsDialogShowsCategoryAndMemberTotals() {
        openAnalytics(seedGroup())

        // Food is 3000 of the 4000 cents spent, so 75.0%. Asha paid 30.00 for a share of 15.00 +
        // 5.00 = 20.00. Ben paid 10.00 for the same 20.00 share, which leaves him at -10.00.
        compose.onNodeWithText("Food (1)").assertIsDisplayed()
        compose.onNodeWithText(" · 75.0%").assertIsDisplayed()
        compose.onNodeWithText("Travel (1)").assertIsDisplayed()
        compose.onNodeWithText("paid INR 30.00 · share INR 20.00").assertIsDisplayed()
        compose.onNodeWithText("paid INR 10.00 · share INR 20.00").assertIsDisplayed()
        compose.onNodeWithText("-INR 10.00").assertIsDisplayed()
    }

    @Test
    fun csvExportWritesTheReportAndSharesItsContentUri() {
        val group = seedGroup()
        openAnalytics(group)
        compose.onNodeWithText("Export Spreadsheet (CSV)").performClick()

        // The exporter is expected to turn spaces in the title into underscores, so "Goa 1a2b3c"
        // becomes FairShare_Goa_1a2b3c_Report.csv in the cache directory.
        val file = File(compose.activity.cacheDir, "FairShare_${group.title.replace(" ", "_")}_Report.csv")
        assertTrue(file.readText().startsWith("=== FAIRSHARE GROUP REPORT ===\nGroup Title,${group.title}\n"))
        // The share is sent as a chooser that wraps the real send intent. That intent's stream
        // must be the FileProvider content URI for this same file, not a file path.
        val chooser = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", share.type)
        val expected = FileProvider.getUriForFile(compose.activity, "app.outset.sharedledger.fileprovider", file)
        assertEquals(expected, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals("content", expected.scheme)
    }
}

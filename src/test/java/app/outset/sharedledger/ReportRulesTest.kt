/*
 * Calls GroupReportExporter's functions directly, with no activity or Firebase, on one fixed
 * two-member group. Ann pays both expenses, 10.00 with a blank category and 30.00 for Home, each
 * split evenly. The other member has an empty name and settles 20.00 back to Ann.
 */
package app.outset.sharedledger

import app.outset.sharedledger.export.GroupReportExporter
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.ExpenseShare
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import app.outset.sharedledger.model.Settlement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportRulesTest {
    private val group = GroupData(
        title = "Rent, bills & more",
        people = listOf(Person("a", "Ann"), Person("b", "")),
        expenses = listOf(
            Expense(title = "Power", cents = 1000, payerId = "a", category = " ", shares = listOf(ExpenseShare("a", 500), ExpenseShare("b", 500))),
            Expense(title = "Rent", cents = 3000, payerId = "a", category = "Home", shares = listOf(ExpenseShare("a", 1500), ExpenseShare("b", 1500)))
        ),
        settlements = listOf(Settlement(fromPersonId = "b", toPersonId = "a", cents = 2000))
    )

    @Test
    fun categoriesMergeBlanksIntoGeneralAndSortByTotal() {
        val categories = GroupReportExporter.calculateCategorySpends(group)
        // Home is 3000 of 4000 cents, so 75%, and the blank category is counted as General at 25%.
        // With no expenses the result is an empty list.
        assertEquals(listOf("Home" to 75f, "General" to 25f), categories.map { it.category to it.percentage })
        assertEquals(listOf("#D14F3A", "#1A6E66"), categories.map { it.colorHex })
        assertTrue(GroupReportExporter.calculateCategorySpends(group.copy(expenses = emptyList())).isEmpty())
    }

    @Test
    fun aLoneCategoryFillsTheWholeChart() {
        val html = GroupReportExporter.generateHtmlReport(group.copy(expenses = group.expenses.map { it.copy(category = "Home") }))
        // Captures the d attribute of the first path element in the generated HTML.
        val path = Regex("<path d=\"([^\"]*)\"").find(html)!!.groupValues[1]
        // The arc passes the bottom of the circle instead of ending where it starts.
        assertTrue(path, path.contains(" 100.0 180.0 "))
    }

    @Test
    fun memberSpendsCountSettlementsAndNameBlankMembers() {
        val members = GroupReportExporter.calculateMemberSpends(group)
        // Both nets are zero. Ann paid 40.00 for a 20.00 share and received 20.00 back. The other
        // member owed 20.00, and their settlement counts as 20.00 paid. The empty name is shown as
        // Member.
        assertEquals(listOf("Ann" to 0L, "Member" to 0L), members.map { it.name to it.netCents })
        assertEquals(listOf(4000L, 2000L), members.map { it.paidCents })
    }

    @Test
    fun csvQuotesTextWithCommas() {
        val csv = GroupReportExporter.generateCsvReport(group)
        assertTrue(csv.contains("Group Title,\"Rent, bills & more\"\n"))
        // The title contains a comma, so it is quoted. Ann's share column reads 40.00, which adds
        // the 20.00 she received to her 20.00 share. formatMoney places the sign before the
        // currency: -12345 cents becomes -INR 123.45.
        assertTrue(csv.contains("Ann,INR 40.00,INR 40.00,INR 0.00,Settled\n"))
        assertEquals("-INR 123.45", GroupReportExporter.formatMoney(-12345))
    }
}

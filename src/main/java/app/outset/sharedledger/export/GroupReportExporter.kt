/*
 * Turns one group's expenses, shares and settlements into a report in HTML, CSV or JSON form and
 * hands it to the system share sheet. calculateCategorySpends and calculateMemberSpends work out
 * the per-category totals and the per-member paid, share and net figures, and both the HTML and
 * CSV builders call them, so the two formats draw on the same figures. formatMoney renders the
 * summary amounts, and user text such as titles, names and categories goes through escapeHtml or
 * escapeCsv before it enters a report. shareReport picks a builder by format, writes the result to
 * the app's cache directory and shares it through a FileProvider URI. The object holds no mutable
 * state, so each call recomputes everything from the GroupData it is given.
 */
package app.outset.sharedledger.export

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.outset.sharedledger.model.GroupData
import com.google.gson.GsonBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object GroupReportExporter {

    /**
     * Palette handed out in turn to categories. With more categories than its nine entries the
     * index wraps, so the tenth category reuses the first colour. Entries are CSS hex strings
     * placed straight into fill and style attributes.
     */
    private val categoryColors = listOf(
        "#1A6E66", // Primary green
        "#D14F3A", // Coral
        "#E8A838", // Chart color 3
        "#4A90E2", // Chart color 4
        "#9B51E0", // Chart color 5
        "#27AE60", // Chart color 6
        "#E91E63", // Chart color 7
        "#795548", // Chart color 8
        "#607D8B"  // Slate color 9
    )

    /**
     * Groups expenses by category, counting a blank category as General, and gives each group its
     * total, count, share of all spending and a colour. It returns an empty list when the overall
     * sum is zero, which also keeps the percentage division away from a zero denominator.
     */
    fun calculateCategorySpends(group: GroupData): List<CategorySpend> {
        // Sum of all expenses in cents, used as the denominator for every category percentage.
        val total = group.expenses.sumOf { it.cents }
        if (total == 0L) return emptyList()

        // groupBy keeps categories in order of first appearance. Colours are handed out in that
        // order before the sort below, so a category's colour follows where it first appears in
        // the expense list, not its rank by amount.
        val categoriesMap = group.expenses.groupBy { it.category.ifBlank { "General" } }
        var colorIndex = 0

        return categoriesMap.map { (cat, expenses) ->
            val catTotal = expenses.sumOf { it.cents }
            // Share of the grand total as a percentage, e.g. 2500 of 10000 cents gives 25.0.
            // Because this is float arithmetic, the percentages may not add up to exactly 100.
            val pct = (catTotal.toFloat() / total) * 100f
            CategorySpend(
                category = cat,
                totalCents = catTotal,
                count = expenses.size,
                percentage = pct,
                colorHex = categoryColors[colorIndex++ % categoryColors.size]
            )
        }.sortedByDescending { it.totalCents }
    }

    /**
     * Works out how much each member paid, how much of the spending was theirs, and the
     * difference. Example: A pays 3000 split 1500/1500 with B, so A has paid 3000, share 1500, net
     * +1500, and B has net -1500. If B then settles 1500 to A, B's paid becomes 1500 and A's share
     * becomes 3000, leaving both at net 0.
     */
    fun calculateMemberSpends(group: GroupData): List<MemberSpend> {
        val paidMap = mutableMapOf<String, Long>()
        val shareMap = mutableMapOf<String, Long>()

        // Seeding every member with zero makes members with no activity appear with zero values.
        // Ids met later that are not members are still added to the maps, but they never reach the
        // result, which is built from group.people.
        group.people.forEach { person ->
            paidMap[person.id] = 0L
            shareMap[person.id] = 0L
        }

        // The payer is credited the full expense amount, and each share holder is charged only
        // their own share cents.
        group.expenses.forEach { expense ->
            paidMap[expense.payerId] = (paidMap[expense.payerId] ?: 0L) + expense.cents
            expense.shares.forEach { share ->
                shareMap[share.personId] = (shareMap[share.personId] ?: 0L) + share.cents
            }
        }

        group.settlements.forEach { settlement ->
            // Treat settlements as if the payer paid the settlement, reducing their balance owed,
            // and the recipient received it, reducing what they are owed.
            paidMap[settlement.fromPersonId] = (paidMap[settlement.fromPersonId] ?: 0L) + settlement.cents
            // Adding the settlement to the recipient's share lowers their net by exactly as much
            // as the payer's net rises. So a settlement adds the same amount to total paid and
            // total share, and the sum of all nets stays unchanged.
            shareMap[settlement.toPersonId] = (shareMap[settlement.toPersonId] ?: 0L) + settlement.cents
        }

        // Net is paid minus share: positive means the member is owed money, negative means they
        // owe. Rows are ordered by paid amount, which here includes settlements paid, and a blank
        // name is shown as Member.
        return group.people.map { person ->
            val paid = paidMap[person.id] ?: 0L
            val share = shareMap[person.id] ?: 0L
            MemberSpend(
                person.id,
                person.name.ifBlank { "Member" },
                paid,
                share,
                paid - share
            )
        }.sortedByDescending { it.paidCents }
    }

    /**
     * Formats cents as a signed amount with the currency code in front, e.g. -12345 gives "-INR
     * 123.45" and 5 gives "INR 0.05". The sign comes from the raw value and the digits from its
     * absolute value, so the minus sits before the code. Locale.US fixes a dot as the decimal
     * separator and adds no grouping commas.
     */
    fun formatMoney(cents: Long, currency: String = "INR"): String {
        val sign = if (cents < 0) "-" else ""
        val absValue = Math.abs(cents)
        val whole = absValue / 100.0
        val formatted = String.format(Locale.US, "%.2f", whole)
        return "$sign$currency $formatted"
    }

    // Escapes user-entered text before it is placed into the HTML report
    private fun escapeHtml(value: String): String {
        // Ampersands must be replaced first. If they were replaced later, the & inside &lt; and
        // the other entities would itself become &amp;. Quotes are escaped too, so the result also
        // fits inside a quoted attribute value.
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Builds a self-contained HTML page. The fragments for the donut chart, category list, member
     * table, expense log and settlement log are first collected in StringBuilders and then spliced
     * into one template with inline CSS. Totals and member rows use the first expense's currency,
     * falling back to INR when there are no expenses, while each expense and settlement row uses
     * its own currency.
     */
    fun generateHtmlReport(group: GroupData): String {
        val currency = group.expenses.firstOrNull()?.currency ?: "INR"
        val totalSpend = group.expenses.sumOf { it.cents }
        val totalSettlements = group.settlements.sumOf { it.cents }
        val categories = calculateCategorySpends(group)
        val balances = calculateMemberSpends(group)

        // Report timestamp in the device's default locale, so month names and the AM/PM marker
        // follow the user's language settings.
        val now = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date())

        // 1. SVG PIE CHART generating path data for SVG donut
        val svgSlices = StringBuilder()
        // Running angle in degrees where the next slice starts. It advances by each slice's sweep,
        // so slices sit end to end in the descending order of the categories.
        var cumulativeDegrees = 0.0
        categories.forEach { cat ->
            val sweepDegrees = (cat.percentage / 100.0) * 360.0
            // Subtracting 90 degrees moves the start to the top of the circle, and because SVG's y
            // axis points down, growing angles run clockwise. Example: a first slice of 25% runs
            // from -90 to 0 degrees, that is from point (100, 20) to (180, 100).
            val startAngle = Math.toRadians(cumulativeDegrees - 90.0)
            cumulativeDegrees += sweepDegrees
            val endAngle = Math.toRadians(cumulativeDegrees - 90.0)

            // A centre of (100, 100) and a radius of 80 fit the 200 by 200 viewBox used in the
            // template. The white circle of radius 48 drawn over the slices turns the pie into a
            // donut.
            val r = 80.0
            val cx = 100.0
            val cy = 100.0

            val x1 = cx + r * Math.cos(startAngle)
            val y1 = cy + r * Math.sin(startAngle)
            val x2 = cx + r * Math.cos(endAngle)
            val y2 = cy + r * Math.sin(endAngle)

            // The large-arc flag makes SVG take the longer way round between the two points.
            // Slices over half the circle need it; without it a 270 degree slice would be drawn as
            // its 90 degree complement. The sweep flag 1 keeps the arc running clockwise.
            val largeArc = if (sweepDegrees > 180.0) 1 else 0
            // A slice of the whole circle would start and end its arc at one point, which SVG
            // draws as nothing, so it goes round in two halves through the opposite point.
            val arc = if (sweepDegrees >= 360.0) "A $r $r 0 1 1 ${2 * cx - x1} ${2 * cy - y1} A $r $r 0 1 1 $x1 $y1"
            else "A $r $r 0 $largeArc 1 $x2 $y2"

            // Each slice is a closed wedge: move to the centre, draw a line out to the start
            // point, arc to the end point, and close back to the centre. The title element gives a
            // hover tooltip with the escaped category name and its percentage to one decimal.
            svgSlices.append(
                """
                <path d="M $cx $cy L $x1 $y1 $arc Z" 
                      fill="${cat.colorHex}" stroke="#ffffff" stroke-width="2">
                    <title>${escapeHtml(cat.category)}: ${String.format(Locale.US, "%.1f", cat.percentage)}%</title>
                </path>
            """.trimIndent()
            )
        }

        // 2. CATEGORY HTML LIST
        val categoriesHtml = StringBuilder()
        // One row per category, in the same order and colour as the chart slices so the list
        // serves as the chart's legend. Each row's bar width is the raw percentage.
        categories.forEach { cat ->
            categoriesHtml.append(
                """
                <div class="category-item">
                    <div class="cat-header">
                        <span class="cat-pill" style="background-color: ${cat.colorHex}"></span>
                        <span class="cat-name">${escapeHtml(cat.category)}</span>
                        <span class="cat-count">(${cat.count} expenses)</span>
                        <span class="cat-amount">${formatMoney(cat.totalCents, currency)}</span>
                        <span class="cat-pct">${String.format(Locale.US, "%.1f", cat.percentage)}%</span>
                    </div>
                    <div class="progress-track">
                        <div class="progress-bar" style="width: ${cat.percentage}%; background-color: ${cat.colorHex};"></div>
                    </div>
                </div>
            """.trimIndent()
            )
        }

        // 3. MEMBER BALANCES HTML TABLE
        val balancesHtml = StringBuilder()
        // Bars are scaled against the largest paid amount, so the top payer gets a full bar.
        // coerceAtLeast(1) and the fallback of 1 cover a group where nobody has paid or there are
        // no members, so the division below never divides by zero.
        val maxOfPaid = balances.maxOfOrNull { it.paidCents }?.coerceAtLeast(1L) ?: 1L
        balances.forEach { member ->
            val percentWidth = (member.paidCents.toFloat() / maxOfPaid) * 100f
            // Both the badge colour and its wording come from the sign of the net balance. The
            // owes text uses the absolute value, so it reads without a minus sign.
            val statusClass = when {
                member.netCents > 0 -> "badge-positive"
                member.netCents < 0 -> "badge-negative"
                else -> "badge-neutral"
            }
            val statusText = when {
                member.netCents > 0 -> "gets back ${formatMoney(member.netCents, currency)}"
                member.netCents < 0 -> "owes ${formatMoney(Math.abs(member.netCents), currency)}"
                else -> "settled up"
            }

            balancesHtml.append(
                """
                <tr>
                    <td><strong>${escapeHtml(member.name)}</strong></td>
                    <td>${formatMoney(member.paidCents, currency)}</td>
                    <td>${formatMoney(member.shareCents, currency)}</td>
                    <td><span class="badge $statusClass">$statusText</span></td>
                    <td style="width: 25%;">
                        <div class="progress-track" style="margin: 0;">
                            <div class="progress-bar" style="width: ${percentWidth.coerceIn(4f, 100f)}%; background-color: #1A6E66;"></div>
                        </div>
                    </td>
                </tr>
            """.trimIndent()
            )
        }

        // 4. EXPENSES LOG HTML TABLE
        val expensesHtml = StringBuilder()
        // Lookup from person id to person, shared by the expense and settlement logs. Ids with no
        // matching member fall back to Unknown.
        val peopleMap = group.people.associateBy { it.id }
        // Newest expenses first. createdAt is passed to the Date constructor, so it is read as
        // epoch milliseconds.
        val sortedExpenses = group.expenses.sortedByDescending { it.createdAt }
        sortedExpenses.forEach { ex ->
            val dateStr = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(ex.createdAt))
            val payerName = peopleMap[ex.payerId]?.name ?: "Unknown"
            // Everyone is shown when the number of shares equals the number of members; only the
            // counts are compared, not which members hold the shares. Otherwise, mapNotNull skips
            // any share whose person is not a member.
            val splitWith = if (ex.shares.size == group.people.size) {
                "Everyone"
            } else {
                ex.shares.mapNotNull { peopleMap[it.personId]?.name }.joinToString(", ")
            }

            // Title, category, payer and split list come from user data and are escaped here. The
            // date string comes from the formatter and the amount from formatMoney.
            expensesHtml.append(
                """
                <tr>
                    <td>$dateStr</td>
                    <td><strong>${escapeHtml(ex.title)}</strong></td>
                    <td><span class="cat-tag">${escapeHtml(ex.category.ifBlank { "General" })}</span></td>
                    <td>${escapeHtml(payerName)}</td>
                    <td>${escapeHtml(splitWith)}</td>
                    <td class="num">${formatMoney(ex.cents, ex.currency)}</td>
                </tr>
            """.trimIndent()
            )
        }

        // 5. SETTLEMENTS LOG HTML TABLE
        val settlementsHtml = StringBuilder()
        // Settlements are listed newest first. Names are resolved through the same lookup, with
        // Unknown for ids that match no member.
        val sortedSettlements = group.settlements.sortedByDescending { it.createdAt }
        sortedSettlements.forEach { set ->
            val dateStr = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(set.createdAt))
            val payer = peopleMap[set.fromPersonId]?.name ?: "Unknown"
            val recipient = peopleMap[set.toPersonId]?.name ?: "Unknown"

            settlementsHtml.append(
                """
                <tr>
                    <td>$dateStr</td>
                    <td><strong>${escapeHtml(payer)}</strong></td>
                    <td>${escapeHtml(recipient)}</td>
                    <td class="num" style="color: #1A6E66; font-weight: bold;">${formatMoney(set.cents, set.currency)}</td>
                </tr>
            """.trimIndent()
            )
        }

        // -- THE FINAL HTML TEMPLATE --
        return """
<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>${escapeHtml(group.title)} - FairShare Report</title>
    <style>
        :root {
            --primary: #1A6E66;
            --primary-dark: #152E2C;
            --coral: #D14F3A;
            --lime: #C9E86D;
            --paper: #F5F5ED;
            --card-bg: #FFFFFF;
            --text-main: #1D2D2A;
            --text-muted: #6B7A76;
            --border-color: #E2E8E5;
        }
        * { box-sizing: border-box; margin: 0; padding: 0; }
        body {
            font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, Helvetica, Arial, sans-serif;
            background-color: var(--paper);
            color: var(--text-main);
            padding: 32px 16px;
            line-height: 1.5;
        }
        .container {
            max-width: 900px;
            margin: 0 auto;
        }
        .header {
            display: flex;
            justify-content: space-between;
            align-items: center;
            margin-bottom: 24px;
            border-bottom: 2px solid var(--primary);
            padding-bottom: 16px;
        }
        .header-title h1 {
            color: var(--primary-dark);
            font-size: 28px;
            font-weight: 800;
        }
        .header-title p {
            color: var(--text-muted);
            font-size: 14px;
            margin-top: 4px;
        }
        .print-btn {
            background-color: var(--primary);
            color: #ffffff;
            border: none;
            padding: 10px 18px;
            border-radius: 8px;
            font-weight: 600;
            cursor: pointer;
            box-shadow: 0 2px 4px rgba(0,0,0,0.1);
        }
        .print-btn:hover { background-color: var(--primary-dark); }
        .kpi-grid {
            display: grid;
            grid-template-columns: repeat(auto-fit, minmax(200px, 1fr));
            gap: 16px;
            margin-bottom: 24px;
        }
        .kpi-card {
            background: var(--card-bg);
            padding: 18px;
            border-radius: 12px;
            border: 1px solid var(--border-color);
            box-shadow: 0 1px 3px rgba(0,0,0,0.04);
        }
        .kpi-label {
            font-size: 12px;
            text-transform: uppercase;
            letter-spacing: 0.8px;
            color: var(--text-muted);
            font-weight: 600;
        }
        .kpi-val {
            font-size: 24px;
            font-weight: 800;
            color: var(--primary-dark);
            margin-top: 6px;
        }
        .card {
            background: var(--card-bg);
            border-radius: 12px;
            border: 1px solid var(--border-color);
            padding: 24px;
            margin-bottom: 24px;
            box-shadow: 0 1px 3px rgba(0,0,0,0.04);
        }
        .card-title {
            font-size: 18px;
            font-weight: 700;
            color: var(--primary-dark);
            margin-bottom: 16px;
            display: flex;
            align-items: center;
            gap: 8px;
        }
        .chart-layout {
            display: flex;
            flex-wrap: wrap;
            gap: 28px;
            align-items: center;
        }
        .donut-container {
            flex: 0 0 200px;
            text-align: center;
        }
        .categories-container {
            flex: 1;
            min-width: 280px;
        }
        .category-item {
            margin-bottom: 12px;
        }
        .cat-header {
            display: flex;
            align-items: center;
            font-size: 13px;
            margin-bottom: 4px;
        }
        .cat-pill {
            width: 10px;
            height: 10px;
            border-radius: 50%;
            margin-right: 8px;
        }
        .cat-name { font-weight: 600; margin-right: 6px; }
        .cat-count { color: var(--text-muted); font-size: 12px; margin-right: auto; }
        .cat-amount { font-weight: 700; margin-right: 10px; }
        .cat-pct { color: var(--text-muted); font-size: 12px; min-width: 40px; text-align: right; }
        .progress-track {
            background-color: #EEF2F0;
            height: 8px;
            border-radius: 4px;
            overflow: hidden;
        }
        .progress-bar {
            height: 100%;
            border-radius: 4px;
        }
        table {
            width: 100%;
            border-collapse: collapse;
            font-size: 13px;
            margin-top: 8px;
        }
        th, td {
            padding: 10px 12px;
            text-align: left;
            border-bottom: 1px solid var(--border-color);
        }
        th {
            background-color: #F8FAF9;
            color: var(--text-muted);
            font-weight: 600;
            text-transform: uppercase;
            font-size: 11px;
            letter-spacing: 0.5px;
        }
        .num { text-align: right; }
        .badge {
            display: inline-block;
            padding: 4px 10px;
            border-radius: 20px;
            font-size: 11px;
            font-weight: 600;
        }
        .badge-positive { background-color: #E2F5EE; color: #15803D; }
        .badge-negative { background-color: #FEECEB; color: #DC2626; }
        .badge-neutral { background-color: #F3F4F6; color: #4B5563; }
        .cat-tag {
            background-color: #EEF2F0;
            color: var(--text-main);
            padding: 3px 8px;
            border-radius: 6px;
            font-size: 11px;
            font-weight: 500;
        }
        .footer {
            text-align: center;
            font-size: 12px;
            color: var(--text-muted);
            margin-top: 36px;
            padding-top: 16px;
            border-top: 1px solid var(--border-color);
        }
        @media print {
            body { background: #fff; padding: 0; }
            .print-btn { display: none; }
            .card { box-shadow: none; border: 1px solid #ddd; page-break-inside: avoid; }
        }
    </style>
</head>
<body>
    <div class="container">
        <header class="header">
            <div class="header-title">
                <h1>${escapeHtml(group.title)}</h1>
                <p>Expense & Balance Detail Sheet • Generated on $now</p>
            </div>
            <button class="print-btn" onclick="window.print()">Print / Save PDF</button>
        </header>

        <section class="kpi-grid">
            <div class="kpi-card">
                <div class="kpi-label">Total Group Spend</div>
                <div class="kpi-val">${formatMoney(totalSpend, currency)}</div>
            </div>
            <div class="kpi-card">
                <div class="kpi-label">Recorded Expenses</div>
                <div class="kpi-val">${group.expenses.size}</div>
            </div>
            <div class="kpi-card">
                <div class="kpi-label">Settled Amount</div>
                <div class="kpi-val" style="color: #1A6E66;">${formatMoney(totalSettlements, currency)}</div>
            </div>
            <div class="kpi-card">
                <div class="kpi-label">Members</div>
                <div class="kpi-val">${group.people.size}</div>
            </div>
        </section>

        <!-- Spend Category Breakdown & Chart -->
        <section class="card">
            <h2 class="card-title">
                <span>Spend Categories & Breakdown</span>
            </h2>
            <div class="chart-layout">
                ${if (categories.isNotEmpty()) """
                <div class="donut-container">
                    <svg viewBox="0 0 200 200" width="180" height="180">
                        $svgSlices
                        <circle cx="100.0" cy="100.0" r="48" fill="#ffffff" />
                        <text x="100.0" y="96" text-anchor="middle" font-size="11" fill="#6B7A76" font-weight="600">TOTAL</text>
                        <text x="100.0" y="112" text-anchor="middle" font-size="13" fill="#152E2C" font-weight="bold">${categories.size} Cats</text>
                    </svg>
                </div>
                """ else ""}
                <div class="categories-container">
                    $categoriesHtml
                </div>
            </div>
        </section>

        <!-- Member Balances & Spending Distribution -->
        <section class="card">
            <h2 class="card-title">Member Balances & Distribution</h2>
            <table>
                <thead>
                    <tr>
                        <th>Member</th>
                        <th>Total Paid</th>
                        <th>Their Share</th>
                        <th>Net Balance</th>
                        <th>Spending Ratio</th>
                    </tr>
                </thead>
                <tbody>
                    $balancesHtml
                </tbody>
            </table>
        </section>

        <!-- Itemized Expenses Ledger -->
        <section class="card">
            <h2 class="card-title">Recorded Expenses (${group.expenses.size})</h2>
            <table>
                <thead>
                    <tr>
                        <th>Date</th>
                        <th>Description</th>
                        <th>Category</th>
                        <th>Paid By</th>
                        <th>Split Among</th>
                        <th class="num">Amount</th>
                    </tr>
                </thead>
                <tbody>
                    $expensesHtml
                </tbody>
            </table>
        </section>

        <!-- Recorded Settlements Ledger -->
        ${if (group.settlements.isNotEmpty()) """
        <section class="card">
            <h2 class="card-title">Settlements & Repayments (${group.settlements.size})</h2>
            <table>
                <thead>
                    <tr>
                        <th>Date</th>
                        <th>From (Payer)</th>
                        <th>To (Recipient)</th>
                        <th class="num">Amount Settled</th>
                    </tr>
                </thead>
                <tbody>
                    $settlementsHtml
                </tbody>
            </table>
        </section>
        """ else ""}

        <footer class="footer">
            <p>Exported with FairShare • All rights reserved • Private & Offline First</p>
        </footer>
    </div>
</body>
</html>
        """.trimIndent()
    }

    /**
     * Builds a CSV with the same sections as the HTML page, each headed by a === line and
     * separated by a blank line, so the file is a set of stacked tables rather than one uniform
     * table. Summary amounts go through formatMoney, while the itemized rows hold bare two-decimal
     * numbers with the currency in a column of its own.
     */
    fun generateCsvReport(group: GroupData): String {
        val sb = StringBuilder()
        val currency = group.expenses.firstOrNull()?.currency ?: "INR"
        val totalSpend = group.expenses.sumOf { it.cents }
        val categories = calculateCategorySpends(group)
        val balances = calculateMemberSpends(group)
        val peopleMap = group.people.associateBy { it.id }

        // Meta Information
        sb.append("=== FAIRSHARE GROUP REPORT ===\n")
        sb.append("Group Title,${escapeCsv(group.title)}\n")
        // The timestamp uses Locale.US and a numeric pattern, so this field looks the same
        // whatever the device language.
        sb.append("Generated Date,${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}\n")
        sb.append("Total Expenses,${group.expenses.size}\n")
        sb.append("Total Spend,${formatMoney(totalSpend, currency)}\n\n")

        // Category Breakdown
        sb.append("=== CATEGORY SPENDING BREAKDOWN ===\n")
        sb.append("Category,Expense Count,Total Amount,Percentage of Total\n")
        categories.forEach { cat ->
            sb.append("${escapeCsv(cat.category)},${cat.count},${formatMoney(cat.totalCents, currency)},${String.format(Locale.US, "%.1f", cat.percentage)}%\n")
        }
        sb.append("\n")

        // Member Balances
        sb.append("=== MEMBER BALANCES ===\n")
        sb.append("Member Name,Total Paid,Total Share,Net Balance,Status\n")
        balances.forEach { m ->
            val status = if (m.netCents > 0) "Owed back" else if (m.netCents < 0) "Owes" else "Settled"
            sb.append("${escapeCsv(m.name)},${formatMoney(m.paidCents, currency)},${formatMoney(m.shareCents, currency)},${formatMoney(m.netCents, currency)},$status\n")
        }
        sb.append("\n")

        // Itemized Expenses Ledger
        sb.append("=== ITEMIZED EXPENSES ===\n")
        sb.append("Date,Title,Category,Paid By,Split Between,Amount,Currency\n")
        // Same newest-first order as the HTML log, but dates use the yyyy-MM-dd form. The category
        // is written as stored, so a blank category gives an empty cell here while the breakdown
        // above lists it as General.
        group.expenses.sortedByDescending { it.createdAt }.forEach { ex ->
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ex.createdAt))
            val payer = peopleMap[ex.payerId]?.name ?: "Unknown"
            val splitWith = if (ex.shares.size == group.people.size) {
                "Everyone"
            } else {
                // Names are joined with semicolons so the list stays one field. escapeCsv still
                // quotes it if any name contains a comma.
                ex.shares.mapNotNull { peopleMap[it.personId]?.name }.joinToString("; ")
            }
            // The amount is cents divided by 100 with two decimals, e.g. 123456 gives 1234.56, and
            // the currency field is written unescaped.
            sb.append("$dateStr,${escapeCsv(ex.title)},${escapeCsv(ex.category)},${escapeCsv(payer)},${escapeCsv(splitWith)},${String.format(Locale.US, "%.2f", ex.cents/100.0)},${ex.currency}\n")
        }
        sb.append("\n")

        // Recorded Settlements
        if (group.settlements.isNotEmpty()) {
            sb.append("=== RECORDED SETTLEMENTS ===\n")
            sb.append("Date,From (Payer),To (Recipient),Amount Settled,Currency\n")
            group.settlements.sortedByDescending { it.createdAt }.forEach { set ->
                val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(set.createdAt))
                val payer = peopleMap[set.fromPersonId]?.name ?: "Unknown"
                val recipient = peopleMap[set.toPersonId]?.name ?: "Unknown"
                sb.append("$dateStr,${escapeCsv(payer)},${escapeCsv(recipient)},${String.format(Locale.US, "%.2f", set.cents/100.0)},${set.currency}\n")
            }
        }

        return sb.toString()
    }

    /**
     * Serialises the whole GroupData through Gson's reflection with pretty printing. The JSON
     * therefore mirrors the model's fields rather than the computed summaries in the other two
     * formats.
     */
    fun generateJsonReport(group: GroupData): String {
        val gson = GsonBuilder().setPrettyPrinting().create()
        return gson.toJson(group)
    }

    /**
     * Wraps a field in double quotes when it contains a comma, a quote or a newline, doubling any
     * quotes inside, e.g. 6" pizza, large becomes "6"" pizza, large". Any other value is returned
     * unchanged.
     */
    private fun escapeCsv(value: String): String {
        return if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            "\"" + value.replace("\"", "\"\"") + "\""
        } else value
    }

    /**
     * Writes the chosen report to the cache directory and opens the system chooser to send it. The
     * file write runs on the calling thread.
     */
    fun shareReport(context: Context, group: GroupData, format: ExportFormat) {
        // Every character in the title other than an ASCII letter or digit becomes an underscore,
        // e.g. Goa Trip! becomes Goa_Trip_. Groups whose titles reduce to the same text share one
        // file name, and each export overwrites that file.
        val fileName = "FairShare_${group.title.replace("[^a-zA-Z0-9]".toRegex(), "_")}_Report.${format.extension}"
        val exportFile = File(context.cacheDir, fileName)

        val content = when (format) {
            ExportFormat.HTML -> generateHtmlReport(group)
            ExportFormat.CSV -> generateCsvReport(group)
            ExportFormat.JSON -> generateJsonReport(group)
        }

        // The file is written in full before the URI is created and the chooser started, so the
        // receiving app reads the finished report.
        exportFile.writeText(content, Charsets.UTF_8)

        // The authority string must match a FileProvider declared in the app manifest whose paths
        // include the cache directory; otherwise getUriForFile throws IllegalArgumentException.
        val fileUri = FileProvider.getUriForFile(
            context,
            "app.outset.sharedledger.fileprovider",
            exportFile
        )

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = format.mimeType
            putExtra(Intent.EXTRA_STREAM, fileUri)
            putExtra(Intent.EXTRA_SUBJECT, "${group.title} - FairShare Expense Report")
            putExtra(Intent.EXTRA_TEXT, "Here is the ${format.displayName} for '${group.title}' from FairShare.")
            // Grants the receiving app read access to the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(shareIntent, "Export Group Report")
        // NEW_TASK allows the chooser to be started from a context that is not an Activity, such
        // as the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}

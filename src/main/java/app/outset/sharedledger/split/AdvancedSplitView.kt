/*
 * Renders an expense-split editor where the user picks a split mode, edits per-person inputs for
 * that mode and sees a live validity badge. Each mode's inputs live in their own remembered state:
 * text maps for exact amounts and percentages, an integer map for share counts and a set of ids
 * for equal splits. Switching modes therefore keeps what was typed in the others. One remembered
 * block parses the active mode's inputs, passes them to AdvancedSplitEngine and yields the shares,
 * a validity flag and a status message. A LaunchedEffect pushes the shares and flag to the caller,
 * while the rows below show each person's input and a locally computed preview of their amount.
 */
package app.outset.sharedledger.split

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.outset.sharedledger.model.ExpenseShare
import app.outset.sharedledger.model.Person

import java.util.Locale

import kotlin.math.abs

/**
 * Palette for this section; Teal and MutedText are internal rather than private, so other files in
 * the module can use them too.
 */
private val DarkTeal = Color(0xFF152E2C)
internal val Teal = Color(0xFF1A6E66)
private val Coral = Color(0xFFD14F3A)
private val Paper = Color(0xFFF5F5ED)
internal val MutedText = Color(0xFF6B7A76)
private val Lime = Color(0xFFC9E86D)

/**
 * All money values here are in cents, including total, as moneyStr divides by 100. The caller
 * receives onSharesUpdated with the computed shares and whether they may be saved, once after the
 * first composition and again whenever either changes.
 */
@Composable
fun AdvancedSplitSection(
    people: List<Person>,
    total: Long,
    currency: String,
    currentUserId: String,
    initialShares: List<ExpenseShare>,
    onSharesUpdated: (List<ExpenseShare>, Boolean) -> Unit
) {
    // Current mode, default to [SplitMode.Equally]
    var mode by remember { mutableStateOf(SplitMode.Equally) }

    // Amounts values: keep track of textual inputs inside text fields
    val amountTexts = remember {
        // Built once, because remember has no keys, so later changes to people or initialShares
        // don't reset it. When initialShares is non-empty, only its people get an entry (1234
        // cents becomes "12.34"). Anyone else shows an empty field and counts as 0 in the Exact
        // calculation.
        mutableStateMapOf<String, String>().apply {
            if (initialShares.isNotEmpty()) {
                initialShares.forEach { put(it.personId, String.format(Locale.US, "%.2f", it.cents/100.0)) }
            } else {
                people.forEach { put(it.id, "") }
            }
        }
    }

    // Shares values: keep track of share count per person
    val shareCounts = remember {
        // Every person starts at one share whatever initialShares holds, so Shares mode always
        // opens as an even split.
        mutableStateMapOf<String, Int>().apply {
            people.forEach { put(it.id, 1) }
        }
    }

    // Percentage values: keep track of percentage strings
    val percentTexts = remember {
        mutableStateMapOf<String, String>().apply {
            // Saved shares become percentages only when total is positive. With total at 0 or
            // below, everyone gets the even default even if initialShares has entries.
            if (initialShares.isNotEmpty() && total > 0) {
                initialShares.forEach { share ->
                    val pct = (share.cents.toDouble() / total.toDouble()) * 100.0
                    // Percentages are derived from cents and rounded to two decimals, so an even
                    // split still sums to within 0.1 of 100. For example, 2500 of 10000 gives
                    // "25.00".
                    put(share.personId, String.format(Locale.US, "%.2f", pct))
                }
            } else {
                // With no people, this uses 0.0 instead of dividing by zero. With 3 people, each
                // person starts at "33.33".
                val defaultPct = if (people.isNotEmpty()) 100.0 / people.size else 0.0
                people.forEach { put(it.id, String.format(Locale.US, "%.2f", defaultPct)) }
            }
        }
    }

    // Who to split with when Equally is selected:
    val selectedPeopleIds = remember {
        // With saved shares only their people start checked; otherwise everyone does. Each toggle
        // assigns a new set instead of mutating this one, which is how the state sees the change.
        mutableStateOf(
            if (initialShares.isNotEmpty()) initialShares.map { it.personId }.toSet() else people.map { it.id }.toSet()
        )
    }

    // Calculate final results continuously!
    val (calculatedShares, isValid, statusText) = remember(mode, total, selectedPeopleIds.value, amountTexts.toMap(), percentTexts.toMap(), shareCounts.toMap()) {
        // The keys include copies of the three state maps, so this block reruns when mode, total,
        // the selection or any map entry changes, and otherwise reuses the last Triple of shares,
        // validity and status text.
        when (mode) {
            SplitMode.Equally -> {
                // Filtering people rather than reading the set keeps the people order and drops
                // any selected id that no longer matches a person.
                val selectedIds = people.filter { it.id in selectedPeopleIds.value }.map { it.id }
                val shares = AdvancedSplitEngine.calculateEqual(total, selectedIds)
                // A split with people selected is still invalid while total is 0 or negative.
                val valid = selectedIds.isNotEmpty() && total > 0
                // The first share's amount stands for the per-person figure; with nobody selected
                // the message asks for a selection instead.
                val msg = if (selectedIds.isEmpty()) "Select at least 1 person" else "${shares.firstOrNull()?.let { moneyStr(it.cents, currency) } ?: ""} per person"
                Triple(shares, valid, msg)
            }
            SplitMode.Exact -> {
                val exactMap = mutableMapOf<String, Long>()
                var sum = 0L
                people.forEach { person ->
                    val text = amountTexts[person.id]?.trim()?.replace(",", "") ?: ""
                    // Commas are stripped first, so "1,234.50" becomes 123450 cents. Blank or
                    // unparseable text counts as 0, and other values round to the nearest cent.
                    val cents = text.toDoubleOrNull()?.let { Math.round(it * 100) } ?: 0L
                    exactMap[person.id] = cents
                    if (cents > 0) sum += cents
                }
                // Only positive amounts become shares, and only they count toward the sum, so the
                // split is valid only when the saved shares add up to the total.
                val shares = AdvancedSplitEngine.calculateFromExact(exactMap.filterValues { it > 0 })
                val diff = total - sum
                // A diff of -1, 0 or 1 cent passes. For example, total 10000 with three entries of
                // "33.33" sums to 9999, giving diff 1: the split is valid and the message reads
                // 0.01 left to allocate.
                val valid = total > 0 && abs(diff) < 2 // allow one cent of rounding difference
                // The total check comes first so a missing total isn't reported as an amount left
                // over; "matches" appears only when diff is exactly 0.
                val msg = when {
                    total <= 0 -> "Enter total amount first"
                    diff > 0 -> "${moneyStr(diff, currency)} left to allocate"
                    diff < 0 -> "${moneyStr(-diff, currency)} over total amount"
                    else -> "Exact sum matches total!"
                }
                Triple(shares, valid, msg)
            }
            SplitMode.Percentage -> {
                val pctMap = mutableMapOf<String, Double>()
                var sumPct = 0.0
                people.forEach { person ->
                    val text = percentTexts[person.id]?.trim() ?: "0"
                    // A missing entry reads as "0" and unparseable text as 0.0. Every person,
                    // zeros included, goes into pctMap and the sum.
                    val pct = text.toDoubleOrNull() ?: 0.0
                    pctMap[person.id] = pct
                    sumPct += pct
                }
                val shares = AdvancedSplitEngine.calculateFromPercentage(total, pctMap)
                val diff = 100.0 - sumPct
                // Three entries of "33.33" sum to 99.99, a diff of about 0.01, which is valid and
                // reads as fully allocated. The message thresholds at 0.05 are tighter than this
                // check, so a diff of 0.07 is valid yet still shows "0.1% remaining".
                val valid = total > 0 && abs(diff) < 0.1 // sum must be close to 100%
                val msg = when {
                    total <= 0 -> "Enter total amount first"
                    diff > 0.05 -> "${String.format(Locale.US, "%.1f", diff)}% remaining"
                    diff < -0.05 -> "${String.format(Locale.US, "%.1f", -diff)}% over 100%"
                    else -> "100% fully allocated!"
                }
                Triple(shares, valid, msg)
            }
            SplitMode.Shares -> {
                // A count of 0 drops that person from the split entirely. Counts never go below 0
                // because the decrement button is guarded.
                val cleanCounts = shareCounts.filterValues { it > 0 }
                val shares = AdvancedSplitEngine.calculateFromShares(total, cleanCounts)
                val totalShareCount = cleanCounts.values.sum()
                // Both a positive total and at least one positive count are needed, matching the
                // empty case of the message.
                val valid = total > 0 && totalShareCount > 0
                val msg = if (totalShareCount > 0) "$totalShareCount total shares" else "Set at least 1 share"
                Triple(shares, valid, msg)
            }
        }
    }

    // Update parent saving info continuously whenever calculations change!
    LaunchedEffect(calculatedShares, isValid) {
        // Runs after the first composition and again only when the shares or the flag change by
        // equality; a new status text on its own doesn't call back.
        onSharesUpdated(calculatedShares, isValid)
    }

    // Laid out top to bottom: label, mode tabs, status badge, then the rows for the current mode.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = "Split Method:",
            color = MutedText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )

        // Mode card selector tabs
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Paper).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One tab per SplitMode entry. Tapping a tab sets mode, which both reruns the
            // calculation and swaps the rows below.
            SplitMode.entries.forEach { m ->
                val isSelected = mode == m
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSelected) Color.White else Color.Transparent)
                        .clickable { mode = m }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = m.badge,
                            color = if (isSelected) Teal else MutedText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = m.displayName,
                            color = if (isSelected) DarkTeal else MutedText,
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }

        // Dynamic status badge showing real-time allocation checks
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = if (isValid) Color(0xFFE2F5EE) else Color(0xFFFEECEB) // Green or Red tints
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon and message share one tint chosen by isValid, so the badge turns green or
                // coral as a whole.
                Icon(
                    imageVector = if (isValid) Icons.Default.CheckCircle else Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (isValid) Color(0xFF15803D) else Coral
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = statusText,
                    color = if (isValid) Color(0xFF15803D) else Coral,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        // Person-specific allocation views
        when (mode) {
            SplitMode.Equally -> {
                Column(verticalArrangement = Arrangement.Top) {
                    people.forEach { person ->
                        val isSelected = person.id in selectedPeopleIds.value
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The row and its checkbox toggle the same set, so tapping
                                // anywhere on the row acts like the box.
                                if (isSelected) selectedPeopleIds.value -= person.id
                                else selectedPeopleIds.value += person.id
                            }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = { checked ->
                                    if (checked) selectedPeopleIds.value += person.id
                                    else selectedPeopleIds.value -= person.id
                                }
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = if (person.id == currentUserId) "${person.name} (You)" else person.name,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
            SplitMode.Exact -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    people.forEach { person ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = if (person.id == currentUserId) "${person.name} (You)" else person.name,
                                modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium
                            )
                            // Text is stored exactly as typed, and parsing and rounding happen
                            // only in the calculation above. Invalid input is never rejected here;
                            // it just counts as 0.
                            OutlinedTextField(
                                value = amountTexts[person.id] ?: "",
                                onValueChange = { amountTexts[person.id] = it },
                                modifier = Modifier.width(140.dp),
                                placeholder = { Text("0.00") },
                                prefix = { Text("$currency ") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true
                            )
                        }
                    }
                }
            }
            SplitMode.Percentage -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    people.forEach { person ->
                        val pctText = percentTexts[person.id] ?: ""
                        val pctVal = pctText.toDoubleOrNull() ?: 0.0
                        // Preview only, computed here rather than taken from calculatedShares:
                        // total 10000 at "33.33" shows 3333 cents.
                        val displayAmt = Math.round(total * (pctVal / 100.0))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = if (person.id == currentUserId) "${person.name} (You)" else person.name,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Text(
                                    text = moneyStr(displayAmt, currency),
                                    color = Teal,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            OutlinedTextField(
                                value = percentTexts[person.id] ?: "",
                                onValueChange = { percentTexts[person.id] = it },
                                modifier = Modifier.width(110.dp),
                                placeholder = { Text("0.0") },
                                suffix = { Text("%") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true
                            )
                        }
                    }
                }
            }
            SplitMode.Shares -> {
                // Sums every count, zeros included, and is floored at 1 so the divisor below stays
                // positive; with every count at 0, each preview shows 0.
                val totalShares = shareCounts.values.sum().coerceAtLeast(1)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    people.forEach { person ->
                        val countVal = shareCounts[person.id] ?: 1
                        // With counts 2, 1 and 1 and total 10000, the previews are 5000, 2500 and
                        // 2500 cents.
                        val displayAmt = Math.round((countVal.toDouble() / totalShares.toDouble()) * total)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = if (person.id == currentUserId) "${person.name} (You)" else person.name,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                Text(
                                    text = "$countVal share(s) · ${moneyStr(displayAmt, currency)}",
                                    color = Teal,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // Decrement stops at 0 and increment has no upper limit; a person with
                            // no entry is treated as 1 before stepping, matching the count shown.
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                // Decrement button
                                IconButton(
                                    onClick = {
                                        val v = shareCounts[person.id] ?: 1
                                        if (v > 0) shareCounts[person.id] = v - 1
                                    },
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(Icons.Default.Remove, contentDescription = "Decrease")
                                }
                                Text(
                                    text = "$countVal",
                                    modifier = Modifier.width(28.dp),
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                                // Increment button
                                IconButton(
                                    onClick = { shareCounts[person.id] = (shareCounts[person.id] ?: 1) + 1 },
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(Icons.Default.Add, contentDescription = "Increase")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The sign goes before the currency, and the amount is formatted from the absolute value with two
 * decimals in Locale.US, so -150 with "USD" gives "-USD 1.50".
 */
private fun moneyStr(cents: Long, currency: String): String {
    val sign = if (cents < 0) "-" else ""
    return "${sign}${currency} ${String.format(Locale.US, "%.2f", abs(cents) / 100.0)}"
}

/*
 * Two Material 3 dialogs for a shared expense group. The first reminds a member to pay what they
 * owe, through one of four channels: a Firestore "nudges" document, WhatsApp, SMS (only when a
 * phone number is known) or a generic share. Every channel closes the dialog right after it acts.
 * The second shows one expense (payer, currency conversion, per-person shares, notes) with its
 * comment thread, and posts new comments through SocialNudgeService.addExpenseComment. The comment
 * input keeps its text and a submitting flag in remembered state, and the completion callback
 * passed to that call resets both.
 */
package app.outset.sharedledger.social

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.outset.sharedledger.currency.CurrencyTravelService
import app.outset.sharedledger.model.Expense
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shared palette; the values without the private modifier can be referenced from other files,
 * while Coral, Lime and WhatsAppGreen are visible only inside this file.
 */
val DarkTeal = Color(0xFF152E2C)
val Teal = Color(0xFF1A6E66)
private val Coral = Color(0xFFD14F3A)
val Paper = Color(0xFFF5F5ED)
val MutedText = Color(0xFF6B7A76)
private val Lime = Color(0xFFC9E86D)
private val WhatsAppGreen = Color(0xFF25D366)

/**
 * Caller supplies the debtor, the creditor's display name and the owed amount in minor units with
 * its currency code. Every channel button calls onDismiss itself after acting, and confirmButton
 * is left empty, so Cancel is the only button in the dialog's own button row.
 */
@Composable
fun NudgeMemberDialog(
    debtor: Person,
    creditorName: String,
    amountCents: Long,
    currency: String,
    groupTitle: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Reformatted on every recomposition, unlike the preview below, which is held in remember.
    val amountFormatted = CurrencyTravelService.format(amountCents, currency)
    // remember has no keys, so the message is built once when the dialog first composes; later
    // changes to these arguments while the dialog stays composed do not rebuild the preview.
    val messagePreview = remember {
        SocialNudgeService.buildReminderMessage(debtor.name, creditorName, amountCents, currency, groupTitle)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Send Reminder (Nudge)",
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                color = DarkTeal
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Summary line uses the formatted amount and wraps the group title in literal
                // quotes.
                Text(
                    text = "Remind ${debtor.name} to settle their balance of $amountFormatted in \"$groupTitle\".",
                    fontSize = 14.sp,
                    color = DarkTeal
                )

                // Message Preview Card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = Paper)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "Message Preview:",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = MutedText
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Shows the same text that buildReminderMessage produced, so the preview
                        // reflects whatever wording SocialNudgeService generates.
                        Text(
                            text = messagePreview,
                            fontSize = 12.sp,
                            color = DarkTeal
                        )
                    }
                }

                // Actions list
                Button(
                    onClick = {
                        // Write the reminder to the nudges collection in Firestore
                        val fs = FirebaseFirestore.getInstance()
                        fs.collection("nudges").add(hashMapOf(
                            "toUserId" to debtor.id,
                            "toEmail" to (debtor.email ?: ""),
                            "toPhone" to (debtor.phone ?: ""),
                            "toName" to debtor.name,
                            "fromName" to creditorName,
                            "groupTitle" to groupTitle,
                            "amountCents" to amountCents,
                            "currency" to currency,
                            "createdAt" to System.currentTimeMillis()
                        ))
                        Toast.makeText(context, "Push reminder sent to ${debtor.name}!", Toast.LENGTH_SHORT).show()
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Teal)
                ) {
                    // The click handler above adds a map to the "nudges" collection. A null email
                    // or phone is stored as an empty string, and createdAt is the device clock in
                    // epoch milliseconds. The add call's result is not awaited, so the toast and
                    // onDismiss run immediately after the write is started.
                    Text("Send Push Reminder (App Notification)")
                }

                // WhatsApp Button
                Button(
                    onClick = {
                        SocialNudgeService.sendWhatsAppNudge(context, debtor, creditorName, amountCents, currency, groupTitle)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                ) {
                    // This button is shown for every debtor, phone number or not; the Messages
                    // button below is the one gated on a phone.
                    Text("Send via WhatsApp")
                }

                // Messages Button
                if (!debtor.phone.isNullOrBlank()) {
                    // Rendered only when debtor.phone is non-null and contains non-whitespace
                    // characters, so a blank number hides the SMS option entirely.
                    OutlinedButton(
                        onClick = {
                            SocialNudgeService.sendSmsNudge(context, debtor, creditorName, amountCents, currency, groupTitle)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("Send via Messages")
                    }
                }

                // Generic Share
                TextButton(
                    onClick = {
                        SocialNudgeService.shareGenericNudge(context, debtor, creditorName, amountCents, currency, groupTitle)
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Fallback channel handed to shareGenericNudge with the same arguments as the
                    // other channels.
                    Text("Share or Copy to Clipboard")
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Closes without sending anything on any channel.
                Text("Cancel")
            }
        }
    )
}

/**
 * Detail view for one expense in a group. The payer and share names are resolved against
 * group.people by id. The edit icon closes this dialog before invoking onEditExpense. Comments are
 * read from expense.comments, so new ones appear only when the caller passes an updated expense.
 */
@Composable
fun ExpenseDetailAndCommentsDialog(
    group: GroupData,
    expense: Expense,
    currentUserId: String,
    currentUserName: String,
    onDismiss: () -> Unit,
    onEditExpense: () -> Unit
) {
    // Draft text and the in-flight flag live only as long as this dialog is composed; closing it
    // discards an unsent draft.
    var commentText by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    // Linear search by id; a payer id that matches no current member falls back to the label
    // "Unknown".
    val payer = group.people.find { it.id == expense.payerId }
    val payerName = payer?.name ?: "Unknown"

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = expense.title,
                        fontWeight = FontWeight.Bold,
                        fontSize = 20.sp,
                        color = DarkTeal
                    )
                    // The amount shown here is the stored cents in expense.currency, which is the
                    // converted value when the travel banner below appears.
                    Text(
                        text = "${CurrencyTravelService.format(expense.cents, expense.currency)} · Paid by $payerName",
                        fontSize = 13.sp,
                        color = MutedText
                    )
                }
                // onDismiss runs before onEditExpense, so the detail dialog is closed by the time
                // the editor is opened.
                IconButton(onClick = {
                    onDismiss()
                    onEditExpense()
                }) {
                    Icon(Icons.Default.Edit, "Edit Expense", tint = Teal)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 500.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Travel conversion information if alternate currency
                if (expense.originalCurrency != null && !expense.originalCurrency.equals(expense.currency, ignoreCase = true) && expense.originalCents != null) {
                    // Banner appears only when originalCurrency and originalCents are both
                    // non-null and the currency codes differ ignoring case, e.g. "eur" against
                    // "EUR" shows nothing. Those null checks in the condition are what let both
                    // values be passed below as non-null.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = Paper
                    ) {
                        Row(
                            modifier = Modifier.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.FlightTakeoff, null, modifier = Modifier.size(18.dp), tint = Teal)
                            Spacer(modifier = Modifier.width(8.dp))
                            val originalFormatted = CurrencyTravelService.format(expense.originalCents, expense.originalCurrency)
                            val convertedFormatted = CurrencyTravelService.format(expense.cents, expense.currency)
                            // With a rate of 1.0873 the label becomes " (@ 1.09)". Locale.US keeps
                            // the decimal point a dot whatever the device locale, and a null rate
                            // yields an empty label.
                            val exchangeRateLabel = expense.exchangeRate?.let { " (@ ${String.format(Locale.US, "%.2f", it)})" } ?: ""
                            Text(
                                text = "Travel Expense: $originalFormatted converted to $convertedFormatted$exchangeRateLabel",
                                fontSize = 12.sp,
                                color = DarkTeal
                            )
                        }
                    }
                }

                // Show split details
                Text(
                    text = "Split breakdown (${expense.shares.size} people):",
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    color = MutedText
                )

                // One row per entry in expense.shares, so the count in the heading above equals
                // the number of rows here.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = Paper)
                ) {
                    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Each share's person is looked up by id; an unmatched id is shown as
                        // "Member" rather than dropping the row, and every share amount is
                        // formatted in expense.currency.
                        expense.shares.forEach { share ->
                            val p = group.people.find { it.id == share.personId }
                            val pName = p?.name ?: "Member"
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(text = pName, fontSize = 13.sp, color = DarkTeal)
                                Text(
                                    text = CurrencyTravelService.format(share.cents, expense.currency),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = DarkTeal
                                )
                            }
                        }
                    }
                }

                // Notes section is skipped for null, empty or whitespace-only notes; the check
                // also smart-casts notes to non-null for the Text below.
                if (!expense.notes.isNullOrBlank()) {
                    Text(
                        text = "Notes:",
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp,
                        color = MutedText
                    )
                    Text(
                        text = expense.notes,
                        fontSize = 13.sp,
                        color = DarkTeal
                    )
                }

                // Separates the expense details from the comment thread; the heading's count comes
                // from expense.comments.size.
                Divider(modifier = Modifier.padding(vertical = 4.dp), color = Color.LightGray.copy(alpha = 0.5f))
                Text(
                    text = "Activity & Comments (${expense.comments.size})",
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp,
                    color = DarkTeal
                )

                // Display comments
                LazyColumn(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .heightIn(max = 180.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The list above uses weight(1f, fill = false) and a 180dp cap, so it shrinks
                    // to its content but never pushes the input row out of the 500dp column. An
                    // empty list renders a single placeholder item instead of nothing.
                    if (expense.comments.isEmpty()) {
                        item {
                            Text(
                                text = "No discussion notes yet.",
                                fontSize = 12.sp,
                                color = MutedText,
                                fontStyle = androidx.compose.ui.text.font.FontStyle.Italic
                            )
                        }
                    } else {
                        // Comments render in list order as stored on the expense; no sorting
                        // happens here.
                        items(expense.comments) { comment ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                                border = BorderStroke(0.5.dp, Color.LightGray.copy(alpha = 0.6f))
                            ) {
                                Column(modifier = Modifier.padding(10.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(text = comment.authorName, fontWeight = FontWeight.Bold, fontSize = 11.sp, color = Teal)
                                        // createdAt is treated as epoch milliseconds and shown in
                                        // the device's default time zone.
                                        val time = Instant.ofEpochMilli(comment.createdAt).atZone(ZoneId.systemDefault())
                                        // The pattern gives an abbreviated month, day and 12-hour
                                        // time with AM/PM and omits the year; month names follow
                                        // the default locale.
                                        val formattedTime = time.format(DateTimeFormatter.ofPattern("MMM d, h:mm a"))
                                        Text(text = formattedTime, fontSize = 10.sp, color = MutedText)
                                    }
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text(text = comment.text, fontSize = 13.sp, color = DarkTeal)
                                }
                            }
                        }
                    }
                }

                // Add comment input
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Single-line field whose keyboard Send action runs the same guarded
                    // submission as the send icon, so either path posts the current draft.
                    OutlinedTextField(
                        value = commentText,
                        onValueChange = { commentText = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Write a comment or note...", fontSize = 12.sp) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = {
                            if (commentText.isNotBlank() && !isSubmitting) {
                                // The flag is set before the call so a second Send, from the
                                // keyboard or the icon, is ignored until the completion callback
                                // clears it and empties the draft.
                                isSubmitting = true
                                // The raw draft is passed as is, with no trimming; the only check
                                // is that it contains non-whitespace.
                                SocialNudgeService.addExpenseComment(group.id, expense.id, commentText, currentUserId, currentUserName) {
                                    isSubmitting = false
                                    commentText = ""
                                }
                            }
                        })
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    IconButton(
                        onClick = {
                            if (commentText.isNotBlank() && !isSubmitting) {
                                // Same guard as the keyboard path; the enabled flag below also
                                // greys out the icon while blank or submitting.
                                isSubmitting = true
                                SocialNudgeService.addExpenseComment(group.id, expense.id, commentText, currentUserId, currentUserName) {
                                    isSubmitting = false
                                    commentText = ""
                                }
                            }
                        },
                        enabled = commentText.isNotBlank() && !isSubmitting
                    ) {
                        // A spinner replaces the send icon while a comment is in flight, which is
                        // also when the button is disabled.
                        if (isSubmitting) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Teal)
                        } else {
                            // Tint reflects only whether the draft has content; the disabled state
                            // above covers the submitting case.
                            Icon(Icons.Default.Send, "Send", tint = if (commentText.isNotBlank()) Teal else MutedText)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Closes the dialog; a draft still in the field is dropped along with the
                // remembered state.
                Text("Close")
            }
        }
    )
}

/*
 * Two Compose dialogs for adding a member by contact details and then inviting them.
 * AddMemberDialog holds its form state in remember, checks the name and the selected contact field
 * locally, and passes trimmed values to onSave, with the unused contact set to null.
 * InvitePendingDialog reads a PendingInvite and offers several buttons. Each button calls
 * ClaimableMemberService.dispatchInvite with the same fields and only changes the InviteChannel.
 * The two dialogs share no state; they share only the colour values declared below.
 */
package app.outset.sharedledger.claim

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// ──────────────────────────────────────────────────────────────────────────────
// Colours
// ──────────────────────────────────────────────────────────────────────────────

internal val Teal = Color(0xFF1A6E66)
/**
 * Used for title and primary body text in both dialogs, and for the selected toggle label.
 */
internal val DarkTeal = Color(0xFF152E2C)
/**
 * Used only for the validation error text under the contact fields.
 */
private val Coral = Color(0xFFD14F3A)
/**
 * Background of the contact-method toggle track; the selected segment is painted white on top of
 * it.
 */
private val Paper = Color(0xFFF5F5ED)
/**
 * Secondary text and icon tint, used for unselected toggle items, helper text and the invite
 * dialog subtitle.
 */
internal val MutedText = Color(0xFF6B7A76)

// ──────────────────────────────────────────────────────────────────────────────
// AddMemberDialog
// ──────────────────────────────────────────────────────────────────────────────

@Composable
fun AddMemberDialog(
    onDismiss: () -> Unit,
    onSave: (name: String, email: String?, phone: String?) -> Unit,
) {
    // All form state is held with remember, so it survives recomposition but starts empty again
    // whenever the dialog leaves composition and is shown anew.
    var name by remember { mutableStateOf("") }
    // The selected method decides which contact field is shown and validated. Switching keeps the
    // text typed into the other field, but that text is ignored on save.
    var method by remember { mutableStateOf(ContactMethod.Email) }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // When true, this blocks saving through canSave and swaps the confirm label for a spinner.
    var submitting by remember { mutableStateOf(false) }

    val emailValid = email.trim().contains("@") && email.trim().contains(".")
    // Only digits are counted, so spaces, '+' and dashes are allowed but add nothing. "+1 555 123
    // 4567" has 11 digits and passes, while "555-12" has 5 and fails.
    val phoneValid = phone.trim().filter { it.isDigit() }.length >= 7
    // As an expression, this when must be exhaustive, so a new ContactMethod value will not
    // compile here until it is given a validity rule.
    val contactValid = when (method) {
        ContactMethod.Email -> emailValid
        ContactMethod.Phone -> phoneValid
    }
    // A whitespace-only name fails here. The same flag both disables the button and is re-checked
    // inside its onClick.
    val canSave = name.trim().isNotBlank() && contactValid && !submitting

    // onDismissRequest fires on back press or a tap outside, and goes to the same callback as
    // Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Add a claimable member",
                color = DarkTeal,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Name field
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Full name") },
                    placeholder = { Text("e.g. Sam Rivera") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Contact method toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Paper)
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each pair ties a ContactMethod to its toggle label, and the forEach
                    // destructures it into toMethod and label.
                    listOf(
                        ContactMethod.Email to "Email",
                        ContactMethod.Phone to "Phone",
                    ).forEach { (toMethod, label) ->
                        val selected = method == toMethod
                        // weight(1f) splits the track evenly between the two segments. clip comes
                        // before background so the white fill gets the rounded corners. A tap only
                        // sets method, which recomposes the contact field below.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (selected) Color.White else Color.Transparent)
                                .clickable { method = toMethod }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                // The icon follows the segment's own method, not the current
                                // selection; only its tint reflects the selection.
                                Icon(
                                    imageVector = when (toMethod) {
                                        ContactMethod.Email -> Icons.Default.Email
                                        ContactMethod.Phone -> Icons.Default.Phone
                                    },
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = if (selected) Teal else MutedText,
                                )
                                // Fixed gap between icon and label inside each toggle segment.
                                Spacer(Modifier.width(6.dp))
                                // The selected label is bold and dark, and the other is muted,
                                // which mirrors the icon tint.
                                Text(
                                    text = label,
                                    color = if (selected) DarkTeal else MutedText,
                                    fontSize = 13.sp,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }

                // Contact field
                when (method) {
                    // isError needs non-blank input, so an empty field stays neutral and only text
                    // that fails emailValid turns it red.
                    ContactMethod.Email -> {
                        val isError = email.isNotBlank() && !emailValid
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("Email Address") },
                            placeholder = { Text("e.g. sam@mail.example") },
                            supportingText = {
                                if (isError) {
                                    // Replaces the helper line while the email is invalid, so the
                                    // field shows either the error or the helper, never both.
                                    Text(
                                        text = "Please enter a valid email address",
                                        color = Coral,
                                    )
                                } else {
                                    // Helper text shown while the field is empty or valid.
                                    Text(
                                        text = "Links to their registered FairShare account",
                                        color = MutedText,
                                    )
                                }
                            },
                            isError = isError,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Same pattern as the email branch, checked against phoneValid instead.
                    ContactMethod.Phone -> {
                        // Blank input is never flagged. "12345" would be flagged because it has
                        // fewer than 7 digits.
                        val isError = phone.isNotBlank() && !phoneValid
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it },
                            label = { Text("Phone Number") },
                            placeholder = { Text("e.g. +1 555 123 4567") },
                            supportingText = {
                                if (isError) {
                                    // Error text naming the same 7-digit minimum that phoneValid
                                    // enforces.
                                    Text(
                                        text = "Please enter a valid phone number (min 7 digits)",
                                        color = Coral,
                                    )
                                } else {
                                    // Helper text shown while the phone field is empty or valid.
                                    Text(
                                        text = "Used for SMS / WhatsApp instant invite",
                                        color = MutedText,
                                    )
                                }
                            },
                            isError = isError,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (canSave) {
                        // The name is trimmed. The email is trimmed and lowercased with
                        // Locale.ROOT so case mapping does not depend on the device language. The
                        // phone is only trimmed, keeping its spaces and '+'. Whichever method is
                        // not selected is passed as null even if its field holds text.
                        onSave(
                            name.trim(),
                            if (method == ContactMethod.Email) email.trim().lowercase(Locale.ROOT) else null,
                            if (method == ContactMethod.Phone) phone.trim() else null,
                        )
                    }
                },
                enabled = canSave,
                colors = ButtonDefaults.buttonColors(containerColor = Teal),
            ) {
                // The spinner takes the label's place inside the button while submitting is true.
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Label shown whenever submitting is false.
                    Text(
                        text = "Add Member",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel closes through onDismiss without calling onSave, so typed values are
                // dropped.
                Text("Cancel")
            }
        },
    )
}

// ──────────────────────────────────────────────────────────────────────────────
// InvitePendingDialog
// ──────────────────────────────────────────────────────────────────────────────

@Composable
fun InvitePendingDialog(
    pending: PendingInvite,
    onDismiss: () -> Unit,
) {
    // The Context is read once during composition and then captured by every invite button's click
    // lambda below.
    val context: Context = LocalContext.current

    // This dialog only reads pending and keeps no state of its own; closing it is left entirely to
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A 36dp circular badge filled with Teal at 15% alpha, holding a 20dp send icon
                // tinted Teal.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(Teal.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Send,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Teal,
                    )
                }
                // Separates the badge from the two-line title block.
                Spacer(Modifier.width(10.dp))
                // Stacks the invitee heading above a small subtitle.
                Column {
                    // The heading is built from pending.personName.
                    Text(
                        text = "Invite ${pending.personName}",
                        color = DarkTeal,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Fixed subtitle text set in the labelSmall style.
                    Text(
                        text = "Claimable member added",
                        color = MutedText,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The explanatory text interpolates pending.personName and pending.group.title.
                Text(
                    text = "${pending.personName} is not registered on FairShare yet. Send them an invite " +
                        "so they can view '${pending.group.title}' and track their share!",
                    color = DarkTeal,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // Adds 4dp on top of the column's 12dp spacing, giving a larger gap before the
                // buttons.
                Spacer(Modifier.height(4.dp))

                // WhatsApp
                Button(
                    onClick = {
                        ClaimableMemberService.dispatchInvite(
                            context =
                                context,
                            group =
                                pending.group,
                            fromPersonName =
                                pending.inviterName,
                            inviteeName =
                                pending.personName,
                            inviteeEmail =
                                pending.email,
                            inviteePhone =
                                pending.phone,
                            channel =
                                InviteChannel.WhatsApp,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366)),
                ) {
                    // The WhatsApp button is always shown, whether or not pending.phone is set.
                    // Like every invite button here, it passes both email and phone as stored and
                    // varies only the channel.
                    Text("WhatsApp", color = Color.White, fontWeight = FontWeight.Bold)
                }

                // SMS
                if (!pending.phone.isNullOrBlank()) {
                    // Shown only when pending.phone is non-null and not blank.
                    OutlinedButton(
                        onClick = {
                            ClaimableMemberService.dispatchInvite(
                                context =
                                    context,
                                group =
                                    pending.group,
                                fromPersonName =
                                    pending.inviterName,
                                inviteeName =
                                    pending.personName,
                                inviteeEmail =
                                    pending.email,
                                inviteePhone =
                                    pending.phone,
                                channel =
                                    InviteChannel.SMS,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        // Label for the SMS button.
                        Text("Send via SMS", fontWeight = FontWeight.Bold)
                    }
                }

                // Email
                if (!pending.email.isNullOrBlank()) {
                    // Shown only when pending.email is non-null and not blank, so a phone-only
                    // invite has no email option.
                    OutlinedButton(
                        onClick = {
                            ClaimableMemberService.dispatchInvite(
                                context =
                                    context,
                                group =
                                    pending.group,
                                fromPersonName =
                                    pending.inviterName,
                                inviteeName =
                                    pending.personName,
                                inviteeEmail =
                                    pending.email,
                                inviteePhone =
                                    pending.phone,
                                channel =
                                    InviteChannel.Email,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        // Label for the email button.
                        Text("Send via Email", fontWeight = FontWeight.Bold)
                    }
                }

                // Share sheet
                OutlinedButton(
                    onClick = {
                        ClaimableMemberService.dispatchInvite(
                            context =
                                context,
                            group =
                                pending.group,
                            fromPersonName =
                                pending.inviterName,
                            inviteeName =
                                pending.personName,
                            inviteeEmail =
                                pending.email,
                            inviteePhone =
                                pending.phone,
                            channel =
                                InviteChannel.ShareSheet,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    // This is always shown and uses the ShareSheet channel.
                    Text("Share Invitation Link…", fontWeight = FontWeight.Bold)
                }

                // Copy link
                TextButton(
                    onClick = {
                        ClaimableMemberService.dispatchInvite(
                            context =
                                context,
                            group =
                                pending.group,
                            fromPersonName =
                                pending.inviterName,
                            inviteeName =
                                pending.personName,
                            inviteeEmail =
                                pending.email,
                            inviteePhone =
                                pending.phone,
                            channel =
                                InviteChannel.CopyLink,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // This is always shown and uses the CopyLink channel. None of the invite
                    // buttons close the dialog, so several channels can be used in turn.
                    Text("Copy Invite Link")
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(containerColor = Teal),
            ) {
                // Done only calls onDismiss; it sends nothing itself.
                Text("Done")
            }
        },
    )
}

/*
 * Builds a friendly balance reminder for a debtor and hands it to WhatsApp, SMS or the system
 * share sheet through intents flagged NEW_TASK, so any Context can start them. If starting the
 * WhatsApp or SMS intent throws, the same reminder is offered through the share sheet, whose own
 * failure only shows a toast. Separately, it appends comments to an expense stored inside a
 * group's Firestore document, reporting the outcome through a Boolean callback.
 */
package app.outset.sharedledger.social

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import app.outset.sharedledger.currency.CurrencyTravelService
import app.outset.sharedledger.model.ExpenseComment
import app.outset.sharedledger.model.GroupData
import app.outset.sharedledger.model.Person

import com.google.firebase.firestore.FirebaseFirestore

import java.net.URLEncoder

object SocialNudgeService {

    /**
     * Builds the friendly reminder message sent to a debtor.
     */
    fun buildReminderMessage(
        debtorName: String,
        creditorName: String,
        amountCents: Long,
        currency: String,
        groupTitle: String
    ): String {
        // Amount stays in cents with its currency code; formatting is left entirely to
        // CurrencyTravelService.format.
        val formatted = CurrencyTravelService.format(amountCents, currency)
        return "Hey $debtorName! 👋 Friendly nudge from FairShare:\n" +
               "You have a pending balance of $formatted to $creditorName for \"$groupTitle\".\n" +
               "Whenever you get a chance, you can settle up via UPI or cash! ✨"
    }

    /**
     * Sends a pre-filled WhatsApp message to the debtor's phone number.
     */
    fun sendWhatsAppNudge(
        context: Context,
        debtor: Person,
        creditorName: String,
        amountCents: Long,
        currency: String,
        groupTitle: String
    ) {
        // Keeps only digits, and a null phone becomes empty; e.g. "+91 98765-43210" gives
        // "919876543210".
        val cleanPhone = debtor.phone?.filter { it.isDigit() } ?: ""
        val message = buildReminderMessage(debtor.name, creditorName, amountCents, currency, groupTitle)
        // Encoded as a query value so newlines, quotes and emoji survive inside the link.
        val encodedMessage = URLEncoder.encode(message, "UTF-8")

        // With no usable digits the link carries only the text, with no recipient.
        val uri = if (cleanPhone.isNotBlank()) {
            // Formats phone number by appending international code (91 for India, or leaves standard digits)
            val finalPhone = if (cleanPhone.length == 10) "91$cleanPhone" else cleanPhone
            Uri.parse("https://api.whatsapp.com/send?phone=$finalPhone&text=$encodedMessage")
        } else {
            Uri.parse("https://api.whatsapp.com/send?text=$encodedMessage")
        }

        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Fallback to standard Intent sharing menu if WhatsApp app is not installed
            shareGenericNudge(context, debtor, creditorName, amountCents, currency, groupTitle)
        }
    }

    /**
     * Sends a pre-filled SMS message to the debtor's phone number.
     */
    fun sendSmsNudge(
        context: Context,
        debtor: Person,
        creditorName: String,
        amountCents: Long,
        currency: String,
        groupTitle: String
    ) {
        // Unlike WhatsApp, the number is only trimmed, not stripped to digits; a null or blank
        // phone yields "smsto:" with no recipient.
        val cleanPhone = debtor.phone?.trim() ?: ""
        val message = buildReminderMessage(debtor.name, creditorName, amountCents, currency, groupTitle)

        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("smsto:$cleanPhone")
            // The body travels as the "sms_body" extra, not in the URI.
            putExtra("sms_body", message)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any launch failure falls back to the share sheet with the same arguments.
            shareGenericNudge(context, debtor, creditorName, amountCents, currency, groupTitle)
        }
    }

    /**
     * Opens the standard system Android share sheet with the reminder message.
     */
    fun shareGenericNudge(
        context: Context,
        debtor: Person,
        creditorName: String,
        amountCents: Long,
        currency: String,
        groupTitle: String
    ) {
        val message = buildReminderMessage(debtor.name, creditorName, amountCents, currency, groupTitle)

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }

        // The chooser, not the inner send intent, is what is started, so the NEW_TASK flag goes on
        // the chooser.
        val shareIntent = Intent.createChooser(intent, "Send Reminder to ${debtor.name}").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(shareIntent)
        } catch (e: Exception) {
            // This is the last fallback; the caller is not told that sharing failed.
            Toast.makeText(context, "Could not open share sheet", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Adds a comment to an expense in the Firestore group doc.
     */
    fun addExpenseComment(
        groupId: String,
        expenseId: String,
        commentText: String,
        authorId: String,
        authorName: String,
        onComplete: (Boolean) -> Unit
    ) {
        // A blank comment returns without ever calling onComplete.
        if (commentText.isBlank()) return
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("groups").document(groupId)

        // Read and written in one transaction, so a comment or edit that another member saves
        // meanwhile is not overwritten with a stale copy of the expenses.
        db.runTransaction { transaction ->
            val doc = transaction.get(docRef)
            // A missing or unconvertible document makes the transaction return false, which
            // reaches onComplete through the success listener.
            if (!doc.exists()) return@runTransaction false
            val group = doc.toObject(GroupData::class.java) ?: return@runTransaction false

            // The timestamp comes from the device clock, not the server.
            val newComment = ExpenseComment(
                authorId = authorId,
                authorName = authorName,
                text = commentText.trim(),
                createdAt = System.currentTimeMillis()
            )

            // Only expenses whose id matches get the comment; an unknown id leaves the list
            // unchanged, yet it is still written back and reported as true.
            val updatedExpenses = group.expenses.map { exp ->
                if (exp.id == expenseId) {
                    exp.copy(comments = exp.comments + newComment)
                } else {
                    exp
                }
            }

            // The whole expenses array is replaced, which is why the read must be inside the same
            // transaction.
            transaction.update(docRef, "expenses", updatedExpenses)
            true
        }.addOnSuccessListener { onComplete(it) }.addOnFailureListener {
            // Any transaction or network error is reported as false.
            onComplete(false)
        }
    }
}

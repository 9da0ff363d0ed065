package app.outset.sharedledger.payment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.util.Locale

object PaymentUpiService {

    /**
     * Guesses a standard Indian UPI ID based on the person's 10-digit phone number.
     * Examples: "9876543210" -> "9876543210@upi", "+91 98765 43210" -> "9876543210@upi"
     */
    fun guessUpiId(phone: String?): String {
        if (phone.isNullOrBlank()) return ""
        val digits = phone.filter { it.isDigit() }
        // Keeps the last 10 digits so a country prefix drops off: "+91 98765 43210" gives
        // "919876543210", then "9876543210". Fewer than 10 digits yields "".
        val tenDigits = if (digits.length > 10) digits.takeLast(10) else digits
        return if (tenDigits.length == 10) {
            "$tenDigits@upi"
        } else {
            ""
        }
    }

    /**
     * Builds a universal UPI deep-link URI (upi://pay?pa=...&pn=...&am=...&cu=INR&tn=...).
     */
    fun buildUpiUri(
        upiId: String,
        payeeName: String,
        amountRupees: Double,
        transactionNote: String
    ): Uri {
        return Uri.parse("upi://pay").buildUpon()
            .appendQueryParameter("pa", upiId.trim())
            .appendQueryParameter("pn", payeeName.trim().ifBlank { "Friend" })
            .appendQueryParameter("am", String.format(Locale.US, "%.2f", amountRupees))
            .appendQueryParameter("cu", "INR")
            .appendQueryParameter("tn", transactionNote.trim().ifBlank { "FairShare Settlement" })
            .build()
    }

    /**
     * Opens a chooser of installed UPI apps pre-filled with the payment details.
     */
    fun launchUpiIntent(
        context: Context,
        upiId: String,
        payeeName: String,
        amountRupees: Double,
        transactionNote: String,
        onLaunched: () -> Unit,
        onFailed: (String) -> Unit
    ) {
        // Only the presence of "@" is checked; the rest of the ID is passed through as typed.
        if (upiId.isBlank() || !upiId.contains("@")) {
            onFailed("Please enter a valid UPI ID (e.g. friend@okhdfcbank or 9876543210@upi)")
            return
        }

        val uri = buildUpiUri(upiId, payeeName, amountRupees, transactionNote)
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            // A chooser opens even with no UPI app to list, so the payment link is resolved first.
            intent.resolveActivity(context.packageManager) ?: throw ActivityNotFoundException()
            // NEW_TASK lets this start from a non-Activity context. onLaunched means only that the
            // chooser opened, not that a payment happened.
            context.startActivity(Intent.createChooser(intent, "Pay via UPI App (GPay / PhonePe / Paytm)").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            onLaunched()
        } catch (e: Exception) {
            onFailed("No UPI application (GPay, PhonePe, Paytm, etc.) found on device.")
        }
    }
}

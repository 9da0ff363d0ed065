/*
 * Turns a receipt image into a ReceiptScanResult by running ML Kit's Latin text recognizer and
 * reading the merchant, total and category out of the recognized text. Both public entry points
 * build an InputImage and hand it to processInputImage. Errors while building the image reach
 * onError at once, while recognition results and failures arrive later through the task listeners.
 * The recognized blocks are flattened into trimmed, non-blank lines that feed the merchant and
 * total heuristics, while the category comes from the whole text. Each call creates its own
 * recognizer and closes it when the task completes.
 */
package app.outset.sharedledger.ocr

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.regex.Pattern

// Main Scanner Engine object
object ReceiptScannerEngine {

    // Helper pattern to match money amounts (e.g. 11.40, 1,240.00, 120.00, 50)
    private val amountPattern = Pattern.compile("(?<!\\d)(?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d{2})?(?!\\d)")

    /**
     * Scans an image Uri.
     */
    fun scanReceiptImage(
        context: Context,
        imageUri: Uri,
        onSuccess: (ReceiptScanResult) -> Unit,
        onError: (Exception) -> Unit
    ) {
        try {
            val image = InputImage.fromFilePath(context, imageUri)
            processInputImage(image, onSuccess, onError)
        } catch (e: Exception) {
            onError(e)
        }
    }

    /**
     * Scans a Bitmap image.
     */
    fun scanReceiptBitmap(
        bitmap: Bitmap,
        onSuccess: (ReceiptScanResult) -> Unit,
        onError: (Exception) -> Unit
    ) {
        try {
            // A rotation of 0 means the bitmap is read as already upright.
            val image = InputImage.fromBitmap(bitmap, 0)
            processInputImage(image, onSuccess, onError)
        } catch (e: Exception) {
            onError(e)
        }
    }

    private fun processInputImage(
        image: InputImage,
        onSuccess: (ReceiptScanResult) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // The complete listener runs after either the success or the failure listener, so the
        // recognizer is released on both paths.
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                val fullText = visionText.text
                // Lines keep block order, so the merchant search reads this list from the top and
                // the total search from the bottom.
                val lines = visionText.textBlocks.flatMap { block ->
                    block.lines.map { line ->
                        line.text.trim()
                    }
                }.filter { it.isNotBlank() }

                val merchant = extractMerchant(lines)
                val totalCents = extractTotalCents(lines)
                val category = guessCategory(fullText)

                onSuccess(ReceiptScanResult(merchant, totalCents, category, fullText))
            }
            .addOnFailureListener { e ->
                onError(e)
            }
            .addOnCompleteListener { recognizer.close() }
    }

    private fun extractMerchant(lines: List<String>): String {
        // Merchant name in receipts is usually near the top.
        // We skip lines containing words like "TAX INVOICE", "Receipt", "Bill", dates, times, or phone numbers
        for (line in lines) {
            val lower = line.lowercase()
            // The pattern must match the whole line, so "10:45 - 22" is skipped but "cafe 22" is
            // kept.
            if (lower.contains("tax invoice") ||
                lower.contains("receipt") ||
                lower.contains("bill") ||
                lower.contains("welcome") ||
                lower.matches(Regex("[\\d\\s\\-\\:\\/]+"))) { // Skip digits, dates, times, phones
                continue
            }
            // The first line that isn't skipped is taken as the business name
            return line
        }
        // Returned when the list is empty or every line was skipped.
        return "Receipt Expense"
    }

    /**
     * A keyword line must contain "total", "amount due" or "net payable" and must not contain
     * "subtotal" or "sub total". So "Subtotal 80.00" never qualifies, while "Total 90.00" does.
     */
    private fun extractTotalCents(lines: List<String>): Long {
        // 1. Check lines containing "Total", "Amount Due", "Net Payable"
        val totalKeywordLines = lines.filter { line ->
            val lower = line.lowercase()
            (lower.contains("total") || lower.contains("amount due") || lower.contains("net payable") || lower.contains("grand total")) &&
            !lower.contains("subtotal") &&
            !lower.contains("sub total")
        }

        // Inspect total keyword lines from bottom to top to find the numeric suffix
        for (line in totalKeywordLines.reversed()) {
            val amount = findLastAmountInLine(line)
            // Zero amounts are passed over, so a "Total 0.00" line lower down lets a positive
            // keyword line above it win.
            if (amount != null && amount > 0L) {
                return amount
            }
        }

        // 2. Fallback: Scan all lines from bottom to top for the first positive amount
        for (line in lines.reversed()) {
            val amount = findLastAmountInLine(line)
            if (amount != null && amount > 0L) {
                return amount
            }
        }

        // Zero means no line held a positive amount.
        return 0L
    }

    /**
     * Only the last match is kept, so "2 x 45.00 90.00" yields 9000 cents. Returns null when the
     * line holds no amount.
     */
    private fun findLastAmountInLine(line: String): Long? {
        val matcher = amountPattern.matcher(line)
        var lastMatch: String? = null
        while (matcher.find()) {
            lastMatch = matcher.group()
        }
        if (lastMatch != null) {
            return parseAmountToCents(lastMatch)
        }
        return null
    }

    private fun parseAmountToCents(amountStr: String): Long? {
        return try {
            // Commas are dropped before parsing, so "1,240.00" becomes 1240.0 and then 124000
            // cents, and a bare "50" gives 5000.
            val cleaned = amountStr.replace(",", "").trim()
            val floatVal = cleaned.toDouble()
            // Math.round absorbs small double error in the product instead of truncating it away.
            Math.round(floatVal * 100)
        } catch (e: Exception) {
            // A string that fails to parse yields null, which the callers treat like no amount.
            null
        }
    }

    private fun guessCategory(text: String): String {
        val lower = text.lowercase()
        // Branches are tested in order and the first hit wins, so text containing both "cafe" and
        // "store" is Dining. Keywords match as substrings anywhere in the full text.
        return when {
            lower.contains("restaurant") || lower.contains("cafe") || lower.contains("coffee") || lower.contains("food") || lower.contains("burger") || lower.contains("pizza") || lower.contains("dine") || lower.contains("kitchen") || lower.contains("bar") -> "Dining"
            lower.contains("supermarket") || lower.contains("grocery") || lower.contains("mart") || lower.contains("store") || lower.contains("provisions") -> "Groceries"
            lower.contains("fuel") || lower.contains("petrol") || lower.contains("diesel") || lower.contains("taxi") || lower.contains("cab") || lower.contains("uber") || lower.contains("ola") -> "Transport"
            lower.contains("hotel") || lower.contains("resort") || lower.contains("flight") || lower.contains("stay") || lower.contains("room") -> "Travel"
            lower.contains("movie") || lower.contains("cinema") || lower.contains("game") -> "Entertainment"
            else -> "General"
        }
    }
}

package app.outset.sharedledger.ocr

// Scan Result container class
data class ReceiptScanResult(
    val merchant: String,
    val totalCents: Long,
    val suggestedCategory: String,
    val fullText: String
)

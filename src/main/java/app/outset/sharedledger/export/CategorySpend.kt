package app.outset.sharedledger.export

// ── Export data shapes ────────────────────────────────────────────────────────

data class CategorySpend(
    val category: String,
    val totalCents: Long,
    val count: Int,
    val percentage: Float,
    val colorHex: String,
)

/*
 * Splits an expense total in cents into per-person ExpenseShare entries by even division, exact
 * amounts, percentages or weighted shares. The methods keep no state, and results follow the
 * input's iteration order. The three computed modes return an empty list for a non-positive total
 * or empty input.
 */
package app.outset.sharedledger.split

import app.outset.sharedledger.model.ExpenseShare

object AdvancedSplitEngine {
    fun calculateEqual(totalCents: Long, personIds: List<String>): List<ExpenseShare> {
        if (personIds.isEmpty() || totalCents <= 0) return emptyList()
        val base = totalCents / personIds.size
        val remainder = totalCents % personIds.size
        // Leftover cents go one each to the first people in list order: 1000 cents over 3 people
        // gives base 333, remainder 1, so 334, 333, 333.
        return personIds.mapIndexed { idx, id -> ExpenseShare(id, base + if (idx < remainder) 1L else 0L) }
    }

    /**
     * Amounts pass through unchanged, with no total to reconcile against.
     */
    fun calculateFromExact(exactCentsMap: Map<String, Long>): List<ExpenseShare> = exactCentsMap.map { (id, cents) -> ExpenseShare(id, cents) }

    fun calculateFromPercentage(totalCents: Long, percentageMap: Map<String, Double>): List<ExpenseShare> {
        if (percentageMap.isEmpty() || totalCents <= 0) return emptyList()
        // Running sum of the rounded shares handed out so far, which sizes the last share.
        var distributed = 0L
        // The last person absorbs the rounding difference so the shares add up to the total
        return percentageMap.entries.toList().mapIndexed { idx, (id, pct) ->
            val cents = if (idx == percentageMap.size - 1) totalCents - distributed else Math.round(pct / 100.0 * totalCents).also { distributed += it }
            ExpenseShare(id, cents)
        }
    }

    fun calculateFromShares(totalCents: Long, shareMap: Map<String, Int>): List<ExpenseShare> {
        // For 1000 cents with shares 1 and 2, the first gets round(1000/3) = 333 and the last gets
        // 1000 - 333 = 667.
        val totalShares = shareMap.values.sum()
        if (totalShares <= 0 || totalCents <= 0) return emptyList()
        var distributed = 0L
        // The last person absorbs the rounding difference so the shares add up to the total
        return shareMap.entries.toList().mapIndexed { idx, (id, shares) ->
            val cents = if (idx == shareMap.size - 1) totalCents - distributed else Math.round((shares.toDouble() / totalShares) * totalCents).also { distributed += it }
            ExpenseShare(id, cents)
        }
    }
}

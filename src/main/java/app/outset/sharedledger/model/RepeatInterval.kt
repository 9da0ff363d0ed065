/*
 * Enumerates repeat periods and steps a date forward by one.
 */
package app.outset.sharedledger.model

import java.util.Calendar
import java.util.Date

enum class RepeatInterval(val value: String) {
    WEEKLY("weekly"),
    MONTHLY("monthly"),
    YEARLY("yearly");

    /**
     * Uses the default calendar; MONTHLY clamps the day, so day 31 into a 30-day month gives day
     * 30.
     */
    fun next(after: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = after
        when (this) {
            WEEKLY -> cal.add(Calendar.WEEK_OF_YEAR, 1)
            MONTHLY -> cal.add(Calendar.MONTH, 1)
            YEARLY -> cal.add(Calendar.YEAR, 1)
        }
        return cal.time
    }
}

/*
 * Parses MM/dd/yyyy text into a UTC Calendar, or returns null when parsing fails.
 */
package app.extensions

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val dateFormat: SimpleDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }

fun parseDate(str: String): Calendar? {
    return try {
        dateFormat.parse(str)
        // The parsed fields live in the shared formatter's calendar, so a copy is returned.
        dateFormat.calendar.clone() as Calendar
    }
    catch (e: ParseException) {
        null
    }
}

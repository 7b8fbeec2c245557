/*
 * Turns distances, timestamps, HTML and MessageFormat patterns into display text and spannables.
 * init reads localized strings and builds formatters for the default locale at call time; a later
 * locale change is picked up only if init runs again. formatTimestamp and formatRelativeTime use
 * that shared state, so calling them before init throws an uninitialized-property error. The span
 * helpers and formatDistance build their output per call and need no init.
 */
package com.dravafen.igglo.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.StyleSpan
import app.extensions.fromHtml
import com.dravafen.igglo.R
import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan
import java.text.DateFormat
import java.text.MessageFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

object FormatUtils {

    private lateinit var mediumDateFormatter: DateFormat
    private lateinit var timeFormatter: DateFormat

    private lateinit var todayString: String
    private lateinit var yesterdayString: String
    private lateinit var combinedDateTimeFormat: MessageFormat

    /**
     * Must run before any timestamp formatting, because every field below is lateinit.
     */
    fun init(context: Context) {
        DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
        mediumDateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

        todayString = context.getString(R.string.generic_timestamp_date_today)
        yesterdayString = context.getString(R.string.generic_timestamp_date_yesterday)
        combinedDateTimeFormat = MessageFormat(context.getString(R.string.generic_timestamp_date_time_format), Locale.getDefault())
    }

    /**
     * Buckets by rounded meters: 7 gives "< 10 m"; 123 gives (128)/10*10 = "120 m"; 734 gives
     * (759)/50*50 = "750 m"; 2345 gives "2.3 km" (the separator follows the default locale); 12600
     * gives 12600/1000 = "12 km", truncated. Values 995 to 999 round up to "1000 m". Negative
     * values fall to the empty string.
     */
    fun formatDistance(meters: Float): String {
        val roundedMeters = roundToInt(meters)

        return when (roundedMeters) {
            in 0..9 -> "< 10 m"
            in 10..499 -> String.format("%d m", (roundedMeters + 5) / 10 * 10)
            in 500..999 -> String.format("%d m", (roundedMeters + 25) / 50 * 50)
            in 1000..9999 -> String.format("%.1f km", meters / 1000)
            in 10000..Int.MAX_VALUE -> String.format("%d km", roundedMeters / 1000)
            else -> ""
        }
    }

    /**
     * Converts the HTML input to plain text and applies the given typeface wherever a style span matches the given mask.
     */
    fun applyStyleSpans(html: String, styleMask: Int, typeface: Typeface): SpannableStringBuilder {
        // An HTML conversion that yields null gives an empty builder instead of failing.
        val spannable = fromHtml(html) ?: return SpannableStringBuilder()
        val ssb = SpannableStringBuilder()
        // Only the plain text is copied, so the original HTML spans are dropped and only the
        // typeface spans set below carry over.
        ssb.append(spannable.toString())
        for (span in spannable.getSpans(0, html.length, StyleSpan::class.java)) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            // The expression parses as (style and mask) != 0. For example, BOLD (1) against a mask
            // of BOLD|ITALIC (3) gives 1, which matches.
            val match = span.style and styleMask != 0
            if (start >= 0 && end >= 0 && match) {
                ssb.setSpan(CalligraphyTypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        return ssb
    }

    /**
     * Formats a string, wrapping each formatted argument (written in {}) with the given span instance.
     *
     * @param messageFormat The input as a message format string
     * @param arguments The arguments for the message format
     * @param span Any span instance
     * @return The formatted string with the span applied to the arguments
     */
    fun formatWithSpan(messageFormat: String, arguments: Array<Any?>, span: Any): SpannableStringBuilder {
        return formatWithSpans(messageFormat, arguments, arrayOf(span))
    }

    fun formatWithSpans(messageFormat: String, arguments: Array<Any?>, spans: Array<Any>): SpannableStringBuilder {
        // U+FFFC is used as a marker that ordinary message text is not expected to contain.
        val placeholder = "\uFFFC"
        // Every brace is wrapped with the marker, so after formatting, splitting on the marker
        // alternates literal text and argument text. For example, "Hi {0}!" becomes "Hi ￼{0}￼!",
        // which formats to "Hi ￼Ann￼!" and splits into ["Hi ", "Ann", "!"].
        val phMessageFormat = messageFormat
                .replace("{", "$placeholder{")
                .replace("}", "}$placeholder")
        val formattedString = MessageFormat(phMessageFormat).format(arguments)

        val sb = SpannableStringBuilder()
        formattedString.split(placeholder).forEachIndexed { i, s ->
            // Odd parts are the formatted arguments, which get the spans
            if (i % 2 == 0) {
                sb.append(s)
            } else {
                val start = sb.length
                sb.append(s)
                val end = sb.length
                // This holds only when the argument text is non-empty, which avoids zero-length
                // ranges that SpannableStringBuilder rejects for SPAN_EXCLUSIVE_EXCLUSIVE.
                if (end in (start + 1)..sb.length) {
                    for (span in spans) {
                        sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        return sb
    }

    fun formatTimestamp(timestamp: Calendar): CharSequence {
        // Despite its name, this holds the absolute epoch millis of the timestamp.
        val dateDifference = timestamp.timeInMillis

        return if (DateUtils.isToday(dateDifference)) {
            combinedDateTimeFormat.format(arrayOf(todayString, timeFormatter.format(timestamp.time)))
        } else if (DateUtils.isToday(dateDifference + TimeUnit.DAYS.toMillis(1))) {
            combinedDateTimeFormat.format(arrayOf(yesterdayString, timeFormatter.format(timestamp.time)))
        } else {
            combinedDateTimeFormat.format(arrayOf(mediumDateFormatter.format(timestamp.time), timeFormatter.format(timestamp.time)))
        }
    }

    fun formatRelativeTime(timestamp: Calendar): CharSequence {
        val nowMillis = System.currentTimeMillis()
        val dateDifference = timestamp.timeInMillis
        // minOf clamps a future timestamp to now, so the span string never describes a time ahead
        // of now.
        val durationString = DateUtils.getRelativeTimeSpanString(
                minOf(dateDifference, nowMillis),
                nowMillis,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL
        )

        // Timestamps more than an hour old also get their clock time, joined through the combined
        // format. Within the hour, only the relative span is shown.
        return if (dateDifference + DateUtils.HOUR_IN_MILLIS < nowMillis) {
            val finalString = timeFormatter.format(timestamp.time)
            combinedDateTimeFormat.format(arrayOf<CharSequence>(durationString, finalString))
        } else {
            durationString
        }
    }
}

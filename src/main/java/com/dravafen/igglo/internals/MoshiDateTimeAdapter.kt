package com.dravafen.igglo.internals

import app.extensions.toCalendar
import com.dravafen.igglo.util.LogUtil
import com.squareup.moshi.JsonReader
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Moshi JSON/internal date and time value converter.
 *
 * Calendar values are written as strings in the first of the supported formats; strings in any
 * of the supported formats and numbers of seconds since epoch are read.
 */
internal object MoshiDateTimeAdapter {
    private val formatPatterns = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd"
    )
    /**
     * All formatters use UTC, so a trailing literal 'Z' reads as UTC.
     */
    private val formatters: List<SimpleDateFormat> = formatPatterns
        .map {pattern ->
            SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }
        .toList()


    /** Returns `null` when it cannot parse the input. */
    @Synchronized fun parseCalendar(string: String): Calendar? {
        // The date-only pattern comes last because parse accepts a prefix. Tried first, it would
        // read "2020-01-02T10:00:00Z" as midnight.
        for (format in formatters) {
            try {
                format.parse(string)
                // Cloned because the formatter reuses its internal calendar on the next parse.
                return (format.calendar.clone() as Calendar)
            } catch (ex: ParseException) {}
        }
        LogUtil.warning("RestAPI", "Cannot parse Calendar from JSON `$string`")
        return null
    }

    @FromJson fun
            fromJson(reader: JsonReader): Calendar? = when (reader.peek()) {
        // Numbers are epoch seconds. For example, 1700000000 becomes 1700000000000 ms.
        JsonReader.Token.NUMBER -> (reader.nextLong() * 1000).toCalendar()
        JsonReader.Token.STRING -> parseCalendar(reader.nextString())
        // Consumes the null token and yields null.
        JsonReader.Token.NULL -> reader.readJsonValue() as Calendar?
        else -> {
            LogUtil.warning("RestAPI", "Cannot parse Calendar from JSON `${reader.path}`")
            null
        }
    }

    /**
     * Always writes whole seconds in UTC, so milliseconds are dropped.
     */
    @Synchronized @ToJson fun toJson(date: Calendar): String = formatters.first().format(date.time)
}

/*
 * Reads and writes InvoiceLineItemPeriod as a JSON object with "end" and "start" keys, both parsed
 * by one shared Calendar adapter. fromJson loops over the keys, throws on an explicit null, skips
 * unknown names, and tracks in mask0 which keys were seen. When both were seen it calls the
 * constructor directly. Otherwise it uses a synthetic constructor, looked up by reflection and
 * cached, so that the class's defaults fill in the missing dates.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import java.util.Calendar
import com.squareup.moshi.internal.Util

class InvoiceLineItemPeriodJsonAdapter(moshi: Moshi) : JsonAdapter<InvoiceLineItemPeriod>() {
    private val options: JsonReader.Options = JsonReader.Options.of("end", "start")

    private val calendarAdapter: JsonAdapter<Calendar> =
        moshi.adapter(Calendar::class.java, emptySet(), "end")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("InvoiceLineItemPeriod").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<InvoiceLineItemPeriod>? = null

    override fun fromJson(reader: JsonReader): InvoiceLineItemPeriod {
        var end: Calendar? = null
        var start: Calendar? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here throws, because neither property accepts null.
                    end = calendarAdapter.fromJson(reader) ?: throw Util.unexpectedNull("end",
                        "end", reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    start = calendarAdapter.fromJson(reader) ?: throw Util.unexpectedNull("start",
                        "start", reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFFC is the mask with bits 0 and 1 cleared, which means both keys appeared, so the
        // casts below cannot fail.
        if (mask0 == 0xFFFFFFFC.toInt()) {
            return InvoiceLineItemPeriod(
                end = end as Calendar,
                start = start as Calendar
            )
        } else {
            // Some properties were absent: the synthetic constructor applies their defaults
            val localConstructor: Constructor<InvoiceLineItemPeriod> = this.constructorRef ?:
            InvoiceLineItemPeriod::class.java.getDeclaredConstructor(Calendar::class.java,
                Calendar::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it }
            // For example, if only "end" is present, mask0 stays at 0xFFFFFFFE; bit 1 is still
            // set, so the synthetic constructor ignores the null start and uses its default.
            return localConstructor.newInstance(end, start, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: InvoiceLineItemPeriod?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("end")
        calendarAdapter.toJson(writer, value.end)
        writer.name("start")
        calendarAdapter.toJson(writer, value.start)
        writer.endObject()
    }
}

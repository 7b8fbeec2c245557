/*
 * Converts InvoiceStatusTransitions to and from a JSON object with four optional timestamp keys,
 * all handled by one nullable Calendar adapter. fromJson reads each known key into a local, clears
 * that key's bit in mask0, and skips any other key along with its value. If all four keys appeared
 * it calls the constructor directly. Otherwise a synthetic constructor applies the defaults for
 * the keys that never appeared; it is found by reflection once and kept in constructorRef. toJson
 * writes the four names in a fixed order.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import java.util.Calendar
import com.squareup.moshi.internal.Util

class InvoiceStatusTransitionsJsonAdapter(moshi: Moshi) : JsonAdapter<InvoiceStatusTransitions>() {
    /**
     * Each name's position here is the index selectName returns, and it decides which mask bit
     * that branch clears.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("finalized_at",
            "marked_uncollectible_at", "paid_at", "voided_at")

    private val nullableCalendarAdapter: JsonAdapter<Calendar?> =
        moshi.adapter(Calendar::class.java, emptySet(), "finalized_at")

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("InvoiceStatusTransitions").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<InvoiceStatusTransitions>? = null

    override fun fromJson(reader: JsonReader): InvoiceStatusTransitions {
        var finalizedAt: Calendar? = null
        var markedUncollectibleAt: Calendar? = null
        var paidAt: Calendar? = null
        var voidedAt: Calendar? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null is accepted and still counts as present, so it clears
                    // the bit just as a real date does.
                    finalizedAt = nullableCalendarAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    markedUncollectibleAt = nullableCalendarAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                2 -> {
                    paidAt = nullableCalendarAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    voidedAt = nullableCalendarAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000008.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFF0 has bits 0 to 3 cleared, a state reached only when all four keys were read.
        if (mask0 == 0xFFFFFFF0.toInt()) {
            return InvoiceStatusTransitions(
                    finalized_at = finalizedAt,
                    marked_uncollectible_at = markedUncollectibleAt,
                    paid_at = paidAt,
                    voided_at = voidedAt
            )
        } else {
            // Some properties were absent: the synthetic constructor applies their defaults
            val localConstructor: Constructor<InvoiceStatusTransitions> =
                    this.constructorRef ?:
            InvoiceStatusTransitions::class.java.getDeclaredConstructor(Calendar::class.java,
                Calendar::class.java, Calendar::class.java, Calendar::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }
            // For example, a body with only "paid_at" leaves mask0 at 0xFFFFFFFB, so bits 0, 1 and
            // 3 tell the synthetic constructor to use the defaults for the other three properties.
            return localConstructor.newInstance(finalizedAt, markedUncollectibleAt, paidAt, voidedAt, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: InvoiceStatusTransitions?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("finalized_at")
        nullableCalendarAdapter.toJson(writer, value.finalized_at)
        writer.name("marked_uncollectible_at")
        nullableCalendarAdapter.toJson(writer, value.marked_uncollectible_at)
        writer.name("paid_at")
        nullableCalendarAdapter.toJson(writer, value.paid_at)
        writer.name("voided_at")
        nullableCalendarAdapter.toJson(writer, value.voided_at)
        writer.endObject()
    }
}

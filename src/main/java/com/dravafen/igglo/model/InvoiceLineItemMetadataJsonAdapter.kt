/*
 * Converts InvoiceLineItemMetadata to and from a JSON object with one optional key, "type", read
 * and written through a nullable String adapter. fromJson reads the key into a local and records
 * in a bit mask whether it appeared. It then calls the normal constructor if the key was present,
 * or a synthetic constructor that fills in defaults if not. That constructor is looked up by
 * reflection once and kept in constructorRef.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

class InvoiceLineItemMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<InvoiceLineItemMetadata>() {
    /**
     * selectName returns 0 for "type", because that is its index here, and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("type")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "type")

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("InvoiceLineItemMetadata").append(')')
    }

    @Volatile
    private var constructorRef: Constructor<InvoiceLineItemMetadata>? = null

    override fun fromJson(reader: JsonReader): InvoiceLineItemMetadata {
        var type: String? = null
        // The mask starts with all bits set, meaning every parameter is still to be defaulted, and
        // reading "type" clears bit 0, so the mask ends at 0xFFFFFFFE.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000001.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask0 == 0xFFFFFFFE.toInt()) {
            return InvoiceLineItemMetadata(
                type = type
            )
        } else {
            // Some properties were absent: the synthetic constructor applies their defaults
            val localConstructor: Constructor<InvoiceLineItemMetadata> = this.constructorRef ?:
            InvoiceLineItemMetadata::class.java.getDeclaredConstructor(String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Bit 0 is still set here, so the synthetic constructor ignores the null passed for
            // type and applies its own default.
            return localConstructor.newInstance(type, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: InvoiceLineItemMetadata?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        nullableStringAdapter.toJson(writer, value.type)
        writer.endObject()
    }
}

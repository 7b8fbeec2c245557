/*
 * Converts between a single-field JSON object and ClaimParameters: fromJson reads only the "key"
 * string and ignores any other names, and toJson writes it back as the sole property.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Moshi JSON adapter for [ClaimParameters].
 */

internal class ClaimParametersJsonAdapter(moshi: Moshi) : JsonAdapter<ClaimParameters>() {
    /**
     * Matching names through Options lets selectName return an index, 0 for "key" and -1 for
     * anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("key")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "key")

    override fun fromJson(reader: JsonReader): ClaimParameters {
        var key: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here fails at once, and if "key" appears twice the later value wins.
                0 -> key = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("key", "key", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object without "key", such as {"other":1}, reaches this point with key still null and
        // fails as a missing property.
        return ClaimParameters(key = key ?: throw missingProperty("key", "key", reader))
    }

    override fun toJson(writer: JsonWriter, value: ClaimParameters?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key")
        stringAdapter.toJson(writer, value.key)
        writer.endObject()
    }

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(")
        append("ClaimParameters")
        append(')')
    }
}

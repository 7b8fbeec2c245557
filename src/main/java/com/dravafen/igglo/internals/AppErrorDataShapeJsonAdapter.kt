/*
 * Converts AppErrorDataShape to and from JSON for Moshi by reading the single "reasons" key and
 * handing list conversion to an adapter taken from the given Moshi instance. Unknown keys are
 * skipped, so extra fields do not fail parsing, and a missing key leaves reasons null.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class AppErrorDataShapeJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppErrorDataShape>() {
    private val options: JsonReader.Options = JsonReader.Options.of("reasons")

    private val nullableListOfUserRemovalNotPermittedReasonAdapter:
            JsonAdapter<List<UserRemovalNotPermittedReason>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                UserRemovalNotPermittedReason::class.java
            ), emptySet(), "reasons"
        )

    override fun fromJson(reader: JsonReader): AppErrorDataShape {
        reader.beginObject()
        var reasons: List<UserRemovalNotPermittedReason>? = null
        while (reader.hasNext()) {
            // selectName returns the index in options of a matched key, 0 for reasons, or -1 for
            // any other key. Both the name and the value of an unknown key must then be skipped to
            // keep the reader in place.
            when (reader.selectName(options)) {
                0 -> reasons = nullableListOfUserRemovalNotPermittedReasonAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return AppErrorDataShape(
            reasons = reasons
        )
    }

    override fun toJson(writer: JsonWriter, value_: AppErrorDataShape?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("reasons")
        nullableListOfUserRemovalNotPermittedReasonAdapter.toJson(writer, value_.reasons)
        writer.endObject()
    }

    /**
     * The capacity of 39 is the exact length of the built string: 21 for the prefix, 17 for the
     * class name and 1 for the bracket.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("AppErrorDataShape").append(')')
    }
}

/*
 * Reads and writes AppError for Moshi. fromJson walks the object key by key, treats errorCode and
 * description as required non-null strings and data as an optional nested AppErrorDataShape, and
 * builds the AppError only after endObject. toJson writes the three keys in a fixed order.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AppErrorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<AppError>() {
    /**
     * The position of each name here is the index that selectName returns in fromJson, so
     * reordering these names means renumbering the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "errorCode",
        "description",
        "data"
    )

    /**
     * One String adapter serves both errorCode and description; the name passed in only labels
     * errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "errorCode"
    )


    private val nullableAppErrorDataShapeAdapter:
            JsonAdapter<AppErrorDataShape?> =
        moshi.adapter(
            AppErrorDataShape::class.java, emptySet(), "data"
        )

    override fun fromJson(reader: JsonReader): AppError {
        reader.beginObject()
        var errorCode: String? = null
        var message: String? = null
        var data: AppErrorDataShape? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a required field fails at once through unexpectedNull,
                // while an absent key is caught only after the loop.
                0 -> errorCode = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "errorCode", "errorCode", reader
                    )

                // The description value is held in the local named message, but errors still
                // report it under the name description.
                1 -> message = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "description", "description", reader
                    )

                2 -> data = nullableAppErrorDataShapeAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"errorCode":"x"} ends the loop with message still null, so missingProperty is
        // thrown for description.
        return AppError(
            errorCode = errorCode
                ?: throw Util.missingProperty("errorCode", "errorCode", reader),
            description = message
                ?: throw Util.missingProperty("description", "description", reader),
            data = data
        )
    }

    override fun toJson(writer: JsonWriter, value_: AppError?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("errorCode")
        stringAdapter.toJson(writer, value_.errorCode)
        writer.name("description")
        stringAdapter.toJson(writer, value_.description)
        writer.name("data")
        nullableAppErrorDataShapeAdapter.toJson(writer, value_.data)
        writer.endObject()
    }

    /**
     * The capacity of 30 matches the built string: 21 for the prefix, 8 for the class name and 1
     * for the bracket.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("AppError").append(')')
    }
}

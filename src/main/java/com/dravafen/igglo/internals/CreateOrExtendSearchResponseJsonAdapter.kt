/*
 * Reads and writes CreateOrExtendSearchResponse as a JSON object holding a nested search object
 * and an integer count. The nested value goes to whatever adapter Moshi supplies for Search, so
 * its format is decided there. This class only checks that both names are present and non-null
 * before building the response.
 */
package com.dravafen.igglo.internals

import com.dravafen.igglo.model.Search
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Moshi JSON adapter for [CreateOrExtendSearchResponse].
 *
 * @see [CreateOrExtendSearchResponse]
 */

internal class CreateOrExtendSearchResponseJsonAdapter(moshi: Moshi) :
        JsonAdapter<CreateOrExtendSearchResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("search", "available_circles")

    /**
     * Because Search is handled by Moshi's own adapter, changes to how Search is serialized take
     * effect here without editing this class.
     */
    private val searchAdapter: JsonAdapter<Search> = moshi.adapter(Search::class.java, emptySet(), "search")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "available_circles")

    override fun fromJson(reader: JsonReader): CreateOrExtendSearchResponse {
        var search: Search? = null
        // A boxed Int? is needed so that an absent field can be told apart from a real value such
        // as 0.
        var availableCircles: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> search = searchAdapter.fromJson(reader) ?:
						throw unexpectedNull("search", "search", reader)
                1 -> availableCircles = intAdapter.fromJson(reader) ?:
						throw unexpectedNull("available_circles", "available_circles", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fields are checked in declaration order, so a body lacking both names reports "search"
        // first.
        return CreateOrExtendSearchResponse(
                search = search ?: throw missingProperty("search", "search", reader),
                available_circles = availableCircles ?: throw missingProperty("available_circles",
						"available_circles", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: CreateOrExtendSearchResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("search")
        searchAdapter.toJson(writer, value.search)
        writer.name("available_circles")
        // The JSON name written here matches the Kotlin property name exactly, since the property
        // itself uses snake_case.
        intAdapter.toJson(writer, value.available_circles)
        writer.endObject()
    }

    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(")
        append("CreateOrExtendSearchResponse")
        append(')')
    }
}

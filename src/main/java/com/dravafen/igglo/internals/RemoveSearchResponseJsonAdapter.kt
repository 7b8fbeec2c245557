/*
 * Reads and writes RemoveSearchResponse as a JSON object holding one integer, available_circles,
 * through Moshi's primitive int adapter. fromJson ignores other keys, and it throws on a null
 * value or a missing key. toJson writes the single key.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoveSearchResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RemoveSearchResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("available_circles")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "available_circles")

  override fun fromJson(reader: JsonReader): RemoveSearchResponse {
    var available_circles: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Any key other than available_circles lands in the -1 branch and is skipped.
        0 -> available_circles = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "available_circles", "available_circles", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent key throws rather than defaulting to 0, because no default is supplied here.
    return RemoveSearchResponse(
        available_circles = available_circles ?: throw Util.missingProperty("available_circles",
            "available_circles", reader)
    )
  }

  /**
   * A null value throws; callers needing null output must wrap the adapter.
   */
  override fun toJson(writer: JsonWriter, value: RemoveSearchResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("available_circles")
    intAdapter.toJson(writer, value.available_circles)
    writer.endObject()
  }

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("RemoveSearchResponse").append(')') }
}

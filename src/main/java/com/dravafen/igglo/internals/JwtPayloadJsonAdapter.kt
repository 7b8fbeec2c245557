/*
 * Reads and writes JwtPayload, whose single user_id field is a required string; any other names in
 * the object are skipped.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class JwtPayloadJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<JwtPayload>() {
  private val options: JsonReader.Options = JsonReader.Options.of("user_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "user_id")

  override fun toString(): String = "GeneratedJsonAdapter(${"JwtPayload"})"

  override fun fromJson(reader: JsonReader): JwtPayload {
    var userId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the name against the prepared options and returns -1 for any name not
      // in the list.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null for user_id fails here, with the field named in the error.
        0 -> userId = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("user_id", "user_id", reader)
      }
    }
    reader.endObject()
    // An object with no user_id at all fails here instead, so every payload returned has a
    // non-null id.
    return JwtPayload(
        user_id = userId ?: throw Util.missingProperty("user_id", "user_id", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: JwtPayload?): Unit {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value.user_id)

    writer.endObject()
  }
}

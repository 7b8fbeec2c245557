/*
 * Reads and writes ApartmentImage as a JSON object keyed id, primary and url, using delegate
 * adapters for String, primitive Boolean and Uri taken from the given Moshi. fromJson collects
 * each known key into a nullable local and skips unknown keys, then builds the object after
 * endObject. toJson writes all three fields in that fixed order and rejects a null value.
 */
package com.dravafen.igglo.model

import android.net.Uri
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ApartmentImageJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ApartmentImage>() {
  /**
   * Positions here must match the when branches in fromJson: 0 is id, 1 is primary, 2 is url.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "primary", "url")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "primary")

  private val uriAdapter: JsonAdapter<Uri> = moshi.adapter(Uri::class.java, emptySet(),
      "url")

  override fun fromJson(reader: JsonReader): ApartmentImage {
    var id: String? = null
    var primary: Boolean? = null
    var url: Uri? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for any key throws, so a local stays null only when its key never appeared.
        0 -> id = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("id", "id", reader)
        1 -> primary = booleanAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("primary", "primary", reader)
        2 -> url = uriAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("url", "url", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any absent key throws a missing-property error here; a key repeated in the input keeps its
    // last value.
    return ApartmentImage(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        primary = primary ?: throw Util.missingProperty("primary", "primary", reader),
        url = url ?: throw Util.missingProperty("url", "url", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: ApartmentImage?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("primary")
    booleanAdapter.toJson(writer, value.primary)
    writer.name("url")
    uriAdapter.toJson(writer, value.url)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ApartmentImage").append(')') }
}

/*
 * Converts ShareProfileResponse to and from JSON with Moshi. fromJson matches field names through
 * options and requires both strings, and toJson writes them back in a fixed order.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ShareProfileResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ShareProfileResponse>() {
  /**
   * The indexes match the when branches in fromJson: 0 is share and 1 is preview.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("share", "preview")

  /**
   * One String adapter serves both fields.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "share")

  override fun fromJson(reader: JsonReader): ShareProfileResponse {
    var share: String? = null
    var preview: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // An unknown name gives -1, and both its name and value are skipped so that extra fields
          // do not fail parsing.
          reader.skipName()
          reader.skipValue()
        }
        // A JSON null for either field throws at once instead of leaving the field unset.
        0 -> share = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                "share",
                "share", reader)
        1 -> preview = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                "preview",
                "preview", reader)
      }
    }
    reader.endObject()
    // A field missing from the object throws here; if a name appears twice, the last value wins.
    if (share == null) {
      throw Util.missingProperty("share", "share", reader)
    }
    if (preview == null) {
      throw Util.missingProperty("preview", "preview", reader)
    }
    return ShareProfileResponse(
        share = share,
        preview = preview
    )
  }

  override fun toJson(writer: JsonWriter, value_: ShareProfileResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("share")
    stringAdapter.toJson(writer, value_.share)
    writer.name("preview")
    stringAdapter.toJson(writer, value_.preview)
    writer.endObject()
  }

  override fun toString(): String = StringBuilder(42)
      .append("GeneratedJsonAdapter(").append("ShareProfileResponse").append(')')
      .toString()
}

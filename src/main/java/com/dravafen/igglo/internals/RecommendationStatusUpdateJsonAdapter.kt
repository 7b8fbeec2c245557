/*
 * Reads and writes RecommendationStatusUpdate as a JSON object with a single status key, passing
 * the value itself to the adapter Moshi supplies for RecommendationStatus. fromJson walks every
 * name, keeps status, and skips any other key along with its value. It fails if status is null or
 * absent. toJson writes status and nothing else.
 */
package com.dravafen.igglo.internals

import com.dravafen.igglo.model.RecommendationStatus
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION")
class RecommendationStatusUpdateJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RecommendationStatusUpdate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status")

  private val recommendationStatusAdapter: JsonAdapter<RecommendationStatus> =
      moshi.adapter(RecommendationStatus::class.java, emptySet(), "status")

  override fun fromJson(reader: JsonReader): RecommendationStatusUpdate {
    var status: RecommendationStatus? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here, before the check for a missing key.
        0 -> status = recommendationStatusAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "status", "status", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If status appears more than once, the last value read wins.
    return RecommendationStatusUpdate(
        status = status ?: throw Util.missingProperty("status", "status", reader)
    )
  }

  /**
   * A null value throws instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: RecommendationStatusUpdate?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("status")
    recommendationStatusAdapter.toJson(writer, value.status)
    writer.endObject()
  }

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("RecommendationStatusUpdate").append(')') }
}

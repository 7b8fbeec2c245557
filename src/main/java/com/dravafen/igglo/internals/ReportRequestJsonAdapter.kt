/*
 * Reads and writes ReportRequest as a JSON object with target_type, target_id and reason. The enum
 * field goes through Moshi's adapter for ReportType, and both strings share one String adapter.
 * fromJson fills three nullable locals in whatever order the keys arrive and skips unknown keys.
 * It rejects a JSON null as soon as it is read, and it rejects absent keys only after the object
 * closes. toJson always emits the three keys in declaration order.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ReportRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ReportRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("target_type", "target_id",
      "reason")

  private val reportTypeAdapter: JsonAdapter<ReportType> = moshi.adapter(ReportType::class.java,
      emptySet(), "target_type")

  /**
   * One String adapter serves both target_id and reason.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "target_id")

  override fun fromJson(reader: JsonReader): ReportRequest {
    var targetType: ReportType? = null
    var targetId: String? = null
    var reason: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Indices follow the order in options: 0 target_type, 1 target_id, 2 reason, -1 any other
      // key.
      when (reader.selectName(options)) {
        0 -> targetType = reportTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("target_type",
            "target_type", reader)
        1 -> targetId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("target_id",
            "target_id", reader)
        2 -> reason = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reason",
            "reason", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing fields are checked in declaration order, so if both target_type and reason are
    // absent, the error names target_type.
    return ReportRequest(
        target_type = targetType ?: throw Util.missingProperty("target_type", "target_type", reader),
        target_id = targetId ?: throw Util.missingProperty("target_id", "target_id", reader),
        reason = reason ?: throw Util.missingProperty("reason", "reason", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: ReportRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Output order is fixed, whatever order the input used.
    writer.beginObject()
    writer.name("target_type")
    reportTypeAdapter.toJson(writer, value.target_type)
    writer.name("target_id")
    stringAdapter.toJson(writer, value.target_id)
    writer.name("reason")
    stringAdapter.toJson(writer, value.reason)
    writer.endObject()
  }

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ReportRequest").append(')') }
}

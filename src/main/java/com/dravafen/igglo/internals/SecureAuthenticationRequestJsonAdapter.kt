/*
 * Reads and writes SecureAuthenticationRequest as a JSON object with two required string keys,
 * auth_url and request_id, both handled by one String adapter. fromJson stores each key as it
 * arrives, skips unknown keys, and throws on a JSON null immediately. After the object closes, it
 * throws if either key is absent. toJson writes auth_url then request_id.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION")
class SecureAuthenticationRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SecureAuthenticationRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("auth_url", "request_id")

  /**
   * The name passed in only labels errors; the adapter also reads request_id.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "auth_url")

  override fun fromJson(reader: JsonReader): SecureAuthenticationRequest {
    var authUrl: String? = null
    var requestId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Index 0 is auth_url and 1 is request_id, following the options order.
      when (reader.selectName(options)) {
        0 -> authUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("auth_url",
            "auth_url", reader)
        1 -> requestId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("request_id",
            "request_id", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // With both keys absent, the error reports auth_url, because it is checked first.
    return SecureAuthenticationRequest(
        auth_url = authUrl ?: throw Util.missingProperty("auth_url", "auth_url", reader),
        request_id = requestId ?: throw Util.missingProperty("request_id", "request_id", reader)
    )
  }

  /**
   * A null value throws instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: SecureAuthenticationRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("auth_url")
    stringAdapter.toJson(writer, value.auth_url)
    writer.name("request_id")
    stringAdapter.toJson(writer, value.request_id)
    writer.endObject()
  }

  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("SecureAuthenticationRequest").append(')') }
}

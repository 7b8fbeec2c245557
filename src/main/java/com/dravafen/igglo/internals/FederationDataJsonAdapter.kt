/*
 * Reads and writes FederationData as a JSON object with two nullable strings, access_token and
 * password, both read through one shared string adapter. fromJson records in a bit mask which
 * fields appeared. When both fields appear it calls the constructor directly. Otherwise it uses a
 * cached reflective constructor that takes the mask, so FederationData supplies its own defaults
 * for the missing fields. toJson always writes both names in the same order.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FederationDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FederationData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("access_token", "password")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "access_token")

  @Volatile
  private var constructorRef: Constructor<FederationData>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"FederationData"})"

  override fun fromJson(reader: JsonReader): FederationData {
    var accessToken: String? = null
    var password: String? = null
    // Starts with every bit set. Each field that is found clears its bit, and a bit still set
    // later tells the mask-taking constructor to use that parameter's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          accessToken = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          password = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
      }
    }
    reader.endObject()
    // This value is -1 with bits 0 and 1 cleared, meaning both fields were read. If only
    // access_token is sent, the mask is 0xfffffffe, so bit 1 stays set and password falls back to
    // its default.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FederationData(
          access_token = accessToken,
          password = password
      )
    }
    val localConstructor: Constructor<FederationData> = this.constructorRef ?:
        FederationData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it }
    return localConstructor.newInstance(
        accessToken,
        password,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: FederationData?): Unit {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("access_token")
    nullableStringAdapter.toJson(writer, value.access_token)

    writer.name("password")
    nullableStringAdapter.toJson(writer, value.password)

    writer.endObject()
  }
}

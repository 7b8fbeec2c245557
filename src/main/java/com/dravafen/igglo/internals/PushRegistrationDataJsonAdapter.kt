/*
 * Converts PushRegistrationData to and from a JSON object with the keys token and device_type, and
 * one String adapter handles both. fromJson requires token but treats device_type as optional, and
 * it records in a bitmask whether device_type appeared. That mask picks either the plain
 * constructor or a defaults constructor found by reflection and cached after its first lookup.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PushRegistrationDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PushRegistrationData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("token", "device_type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "token")

  /**
   * Filled on first use and then reused; volatile so a stored reference is visible to other
   * threads.
   */
  @Volatile
  private var constructorRef: Constructor<PushRegistrationData>? = null

  override fun fromJson(reader: JsonReader): PushRegistrationData {
    var token: String? = null
    var device_type: String? = null
    // Bit 1 stays set while device_type is absent; -1 starts with every bit set.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
            reader)
        1 -> {
          device_type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device_type",
              "device_type", reader)
          // Clears bit 1: -1 and 0xfffffffd gives -3, the value the return check tests for.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // Equal only when device_type was read, so the cast below cannot fail; otherwise bit 1 tells
    // the defaults constructor to use the declared default for device_type.
    return if (mask0 == 0xfffffffd.toInt()) {
      PushRegistrationData(
          token = token ?: throw Util.missingProperty("token", "token", reader),
          device_type = device_type as String
      )
    } else {
      val constructorRef = this.constructorRef ?:
          PushRegistrationData::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // Arguments are both fields, the mask and a null marker, so a null device_type here is
      // replaced by its default.
      constructorRef.newInstance(
          token ?: throw Util.missingProperty("token", "token", reader),
          device_type,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: PushRegistrationData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value.token)
    writer.name("device_type")
    stringAdapter.toJson(writer, value.device_type)
    writer.endObject()
  }

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("PushRegistrationData").append(')') }
}

/*
 * Reads and writes IggloDeepLink as a JSON object with five named fields. fromJson tracks in a bit
 * mask which fields are present. If all five appeared it calls the constructor directly. Otherwise
 * it uses a cached reflective constructor that takes the mask, so IggloDeepLink's defaults fill
 * the missing fields. toJson writes every field in a fixed order and takes the target id from
 * rawTargetId.
 */
package com.dravafen.igglo.internals

import android.net.Uri
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class IggloDeepLinkJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<IggloDeepLink>() {
  private val options: JsonReader.Options = JsonReader.Options.of("uri", "linkType", "targetId",
      "fragment", "isImportant")

  private val nullableUriAdapter: JsonAdapter<Uri?> = moshi.adapter(Uri::class.java, emptySet(),
      "uri")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "linkType")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isImportant")

  @Volatile
  private var constructorRef: Constructor<IggloDeepLink>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"IggloDeepLink"})"

  override fun fromJson(reader: JsonReader): IggloDeepLink {
    var uri: Uri? = null
    var linkType: String? = null
    var targetId: String? = null
    var fragment: String? = null
    // Starts at false so that the direct constructor call can unwrap it with !!. Only the
    // isImportant branch assigns it, and that branch rejects a JSON null.
    var isImportant: Boolean? = false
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
          uri = nullableUriAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          linkType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          targetId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          fragment = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          isImportant = booleanAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("isImportant", "isImportant", reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
      }
    }
    reader.endObject()
    // 0xffffffe0 is -1 with bits 0 to 4 cleared, meaning all five fields were read. If only uri
    // and fragment are sent, the mask is 0xfffffff6. Its set bits 1, 2 and 4 make linkType,
    // targetId and isImportant take their defaults.
    if (mask0 == 0xffffffe0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return IggloDeepLink(
          uri = uri,
          linkType = linkType,
          targetId = targetId,
          fragment = fragment,
          isImportant = isImportant!!
      )
    }
    // The constructor is looked up on first use and stored in the volatile field. Concurrent first
    // calls may each look it up, and the last write is the one kept.
    val localConstructor: Constructor<IggloDeepLink> = this.constructorRef ?:
        IggloDeepLink::class.java.getDeclaredConstructor(Uri::class.java, String::class.java,
        String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
        uri,
        linkType,
        targetId,
        fragment,
        isImportant,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: IggloDeepLink?): Unit {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uri")
    nullableUriAdapter.toJson(writer, value.uri)

    writer.name("linkType")
    nullableStringAdapter.toJson(writer, value.linkType)

    writer.name("targetId")
    // rawTargetId writes only the explicit id, not the one getTargetId derives from the Uri, so
    // reading the JSON back rebuilds the same fields.
    nullableStringAdapter.toJson(writer, value.rawTargetId)

    writer.name("fragment")
    nullableStringAdapter.toJson(writer, value.fragment)

    writer.name("isImportant")
    booleanAdapter.toJson(writer, value.isImportant)

    writer.endObject()
  }
}

/*
 * Converts Discount to and from a JSON object with keys discount_id, initial_credits,
 * credits_left, currency and status, delegating each value to an adapter obtained from the given
 * Moshi instance. Reading gathers values into nullable locals, skips unknown keys, and builds the
 * object only after the closing brace, since the class has no defaults to fall back on. A key
 * given with a null value fails at once, while a key that never appears fails only after the whole
 * object is read.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Currency
import java.util.UUID

class DiscountJsonAdapter(moshi: Moshi) : JsonAdapter<Discount>() {

  private val options: JsonReader.Options = JsonReader.Options.of("discount_id", "initial_credits",
      "credits_left", "currency", "status")

  private val uUIDAdapter: JsonAdapter<UUID> = moshi.adapter(UUID::class.java, emptySet(),
      "discount_id")

  /**
   * Shared by both credit counts, initial_credits and credits_left.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "initial_credits")

  private val currencyAdapter: JsonAdapter<Currency> = moshi.adapter(Currency::class.java,
      emptySet(), "currency")

  private val discountStatusAdapter: JsonAdapter<DiscountStatus> = moshi.adapter(
      DiscountStatus::class.java, emptySet(), "status")

  override fun toString(): String = buildString(30) {
    append("GeneratedJsonAdapter(").append("Discount").append(')')
  }

  override fun fromJson(reader: JsonReader): Discount {
    reader.beginObject()
    var discountId: UUID? = null
    var initialCredits: Int? = null
    var creditsLeft: Int? = null
    var currency: Currency? = null
    var status: DiscountStatus? = null
    while (reader.hasNext()) {
      // selectName returns the position of the key in options, or -1 for any other name.
      when (reader.selectName(options)) {
        0 -> discountId = uUIDAdapter.fromJson(reader) ?: throw Util.unexpectedNull("discount_id",
            "discount_id", reader)
        1 -> initialCredits = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("initial_credits", "initial_credits", reader)
        2 -> creditsLeft = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("credits_left",
            "credits_left", reader)
        3 -> currency = currencyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currency",
            "currency", reader)
        4 -> status = discountStatusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Arguments are checked left to right, so when several keys are missing the error names the
    // first in declaration order, e.g. discount_id before status.
    return Discount(
        discount_id = discountId ?: throw Util.missingProperty("discount_id", "discount_id", reader),
        initial_credits = initialCredits ?: throw Util.missingProperty("initial_credits",
            "initial_credits", reader),
        credits_left = creditsLeft ?: throw Util.missingProperty("credits_left", "credits_left",
            reader),
        currency = currency ?: throw Util.missingProperty("currency", "currency", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader)
    )
  }

  /**
   * Writes all five keys in declaration order; a null Discount is rejected instead of being
   * written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: Discount?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("discount_id")
    uUIDAdapter.toJson(writer, value_.discount_id)
    writer.name("initial_credits")
    intAdapter.toJson(writer, value_.initial_credits)
    writer.name("credits_left")
    intAdapter.toJson(writer, value_.credits_left)
    writer.name("currency")
    currencyAdapter.toJson(writer, value_.currency)
    writer.name("status")
    discountStatusAdapter.toJson(writer, value_.status)
    writer.endObject()
  }
}

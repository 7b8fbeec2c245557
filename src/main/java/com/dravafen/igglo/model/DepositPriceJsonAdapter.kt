/*
 * Converts DepositPrice to and from a JSON object with keys setup_fee, recurring_fees and
 * currency, using nested adapters obtained once from the given Moshi instance. While reading, a
 * bit mask records which keys appeared, and keys that never appear fall back to the class's
 * default values through a defaults-aware constructor called by reflection. Writing always emits
 * all three keys in a fixed order.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DepositPriceJsonAdapter(moshi: Moshi) : JsonAdapter<DepositPrice>() {

  /**
   * The position of each name here is the number selectName returns and the when branch in
   * fromJson that handles it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("setup_fee", "recurring_fees",
      "currency")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java, emptySet(),
      "setup_fee")

  private val mapOfDepositBillingIntervalMapOfDepositLevelDoubleAdapter:
      JsonAdapter<Map<DepositBillingInterval, Map<DepositLevel, Double>>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, DepositBillingInterval::class.java,
      Types.newParameterizedType(Map::class.java, DepositLevel::class.java, Double::class.javaObjectType)),
      emptySet(), "recurring_fees")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "currency")

  /**
   * Defaults-aware constructor, looked up by reflection the first time an object lacks a key and
   * reused on later calls.
   */
  @Volatile
  private var constructorRef: Constructor<DepositPrice>? = null

  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("DepositPrice").append(')')
  }

  override fun fromJson(reader: JsonReader): DepositPrice {
    var result: DepositPrice? = null
    reader.beginObject()
    // Starts with every bit set; reading a key clears its bit (setup_fee bit 0, recurring_fees bit
    // 1, currency bit 2), and bits still set tell the constructor which parameters take their
    // default.
    var mask0 = -1
    // Placeholder only: when setup_fee is absent its mask bit stays set, so the constructor uses
    // 60.0 instead of this value.
    var setupFee: Double? = 0.0
    var recurringFees: Map<DepositBillingInterval, Map<DepositLevel, Double>>? = null
    var currency: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          setupFee = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("setup_fee",
          "setup_fee", reader)
          mask0 = mask0 and 1.inv()
        }
        1 -> {
          recurringFees =
          mapOfDepositBillingIntervalMapOfDepositLevelDoubleAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("recurring_fees", "recurring_fees", reader)
          mask0 = mask0 and 2.inv()
        }
        2 -> {
          currency = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currency",
          "currency", reader)
          mask0 = mask0 and 4.inv()
        }
        -1 -> {
          // Any name not in options is consumed along with its value and ignored.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every property was read, so the primary constructor can be used without defaults.
    if (mask0 == 0xfffffff8.toInt()) {
      val setupFeeNonNull = setupFee as Double
      val recurringFeesNonNull =
          recurringFees as Map<DepositBillingInterval, Map<DepositLevel, Double>>
      val currencyNonNull = currency as String
      result = DepositPrice(
          setup_fee = setupFeeNonNull,
          recurring_fees = recurringFeesNonNull,
          currency = currencyNonNull
      )
    } else {
      val localConstructor: Constructor<DepositPrice>? = this.constructorRef
      val constructor: Constructor<DepositPrice> = localConstructor ?:
          DepositPrice::class.java.getDeclaredConstructor(Double::class.javaPrimitiveType,
          Map::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Example: JSON holding only currency leaves mask0 = -1 and 4.inv() = 0xfffffffb, so
      // setup_fee and recurring_fees get their defaults while the read currency is kept; the
      // trailing null fills the marker parameter the constructor signature requires.
      result = constructor.newInstance(setupFee ?: 0.0, recurringFees, currency, mask0, null)
    }
    return result!!
  }

  override fun toJson(writer: JsonWriter, value_: DepositPrice?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("setup_fee")
    doubleAdapter.toJson(writer, value_.setup_fee)
    writer.name("recurring_fees")
    mapOfDepositBillingIntervalMapOfDepositLevelDoubleAdapter.toJson(writer, value_.recurring_fees)
    writer.name("currency")
    stringAdapter.toJson(writer, value_.currency)
    writer.endObject()
  }
}

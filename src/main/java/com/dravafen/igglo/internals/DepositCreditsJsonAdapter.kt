/*
 * Converts DepositCredits to and from JSON while honouring the data class's default values.
 * fromJson records in a bit mask which of amount and currency were read. When both are present it
 * calls the normal constructor. Otherwise it calls, through reflection, the Kotlin constructor
 * that takes the mask and fills in defaults for the absent ones.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor
import java.util.Currency

/**
 * Moshi JSON adapter for [DepositCredits].
 */

internal class DepositCreditsJsonAdapter(moshi: Moshi) : JsonAdapter<DepositCredits>() {
    @Volatile
    private var constructorRef: Constructor<DepositCredits>? = null
    private val options: JsonReader.Options =
            JsonReader.Options.of("amount", "currency")
    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.java, emptySet(), "amount")
    private val currencyAdapter: JsonAdapter<Currency> =
            moshi.adapter(Currency::class.java, emptySet(), "currency")

    override fun fromJson(reader: JsonReader): DepositCredits {
        // Starts at 0 so the primitive slot has a value even when the field is absent; the mask,
        // not this value, decides whether the default applies.
        var amount: Int = 0
        var currency: Currency? = null
        // Each bit still set marks a property that was absent and takes its default value.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    amount = intAdapter.fromJson(reader) ?: throw unexpectedNull("amount", "amount",
												reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    currency = currencyAdapter.fromJson(reader) ?: throw unexpectedNull("currency", "currency",
												reader)
                    mask = mask and 2.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -1 with bits 0 and 1 cleared is -4. For {"amount":5} only bit 0 clears, leaving -2, so
        // the reflective path supplies the euro default.
        if (mask == -4) {
            return DepositCredits(amount, currency as Currency)
        }
        // Some properties were absent: use the synthetic constructor that fills in the defaults.
        val localConstructor: Constructor<DepositCredits> = constructorRef
                ?: DepositCredits::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                        Currency::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        .also { constructorRef = it }
        // The arguments follow that constructor's signature: both property values, then the mask,
        // then null for the marker parameter.
        return localConstructor.newInstance(amount, currency, mask, null)
    }

    override fun toJson(writer: JsonWriter, value_: DepositCredits?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.apply {
            beginObject()
            name("amount")
            intAdapter.toJson(writer, value_.amount)
            name("currency")
            currencyAdapter.toJson(writer, value_.currency)
            endObject()
        }
    }

    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(")
        append("DepositCredits")
        append(')')
    }
}

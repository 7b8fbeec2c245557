/*
 * Serializes DepositCreditRedemptionBody as an object with a single required "link" string and
 * skips any other names on input.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Moshi JSON adapter for [DepositCreditRedemptionBody].
 *
 * @see [DepositCreditRedemptionBody]
 */

internal class DepositCreditRedemptionBodyJsonAdapter(moshi: Moshi) : JsonAdapter<DepositCreditRedemptionBody>() {
    /**
     * Only "link" is recognised, so selectName returns 0 for it and -1 for every other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("link")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "link")

    override fun fromJson(reader: JsonReader): DepositCreditRedemptionBody {
        var link: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // {"link": null} fails here, whereas a body without the name fails later as
                // missing.
                0 -> link = stringAdapter.fromJson(reader) ?:
						throw unexpectedNull("link", "link", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The value is passed by position, so this call relies on link being the constructor's
        // first parameter.
        return DepositCreditRedemptionBody(link ?: throw missingProperty("link", "link", reader))
    }

    /**
     * Writing a null value is refused here rather than producing JSON null, so callers that need
     * null use the nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value: DepositCreditRedemptionBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("link")
        stringAdapter.toJson(writer, value.link)
        writer.endObject()
    }

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(")
        append("DepositCreditRedemptionBody")
        append(')')
    }
}

/*
 * Converts PurchaseReceiptGoogle to and from JSON with the keys data and signature. Both keys are
 * required and neither has a default, so a direct constructor call is enough and no mask is
 * needed. A key present with a null value fails through unexpectedNull; a key absent fails through
 * missingProperty; any other key is skipped.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PurchaseReceiptGoogleJsonAdapter(moshi: Moshi) : JsonAdapter<PurchaseReceiptGoogle>() {

	/**
	 * selectName returns 0 for data and 1 for signature, matching the branches in fromJson.
	 */
	private val options = JsonReader.Options.of("data", "signature")
	private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "data")

	override fun toString() = "GeneratedJsonAdapter(${"PurchaseReceiptGoogle"})"

	override fun fromJson(reader: JsonReader): PurchaseReceiptGoogle {
		var data_: String? = null
		var signature: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> {
					data_ = stringAdapter.fromJson(reader)
					if (data_ == null) {
						throw Util.unexpectedNull("data_", "data", reader)
					}
				}
				1 -> {
					signature = stringAdapter.fromJson(reader)
					if (signature == null) {
						throw Util.unexpectedNull("signature", "signature", reader)
					}
				}
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// This check runs only after the whole object is consumed, so a missing key is reported
		// only after the entire object has been read.
		return PurchaseReceiptGoogle(
			data = data_ ?: throw Util.missingProperty("data_", "data", reader),
			signature = signature ?: throw Util.missingProperty("signature", "signature", reader)
		)
	}

	/**
	 * A null receipt is rejected rather than written; callers wanting JSON null must wrap this
	 * adapter with nullSafe().
	 */
	override fun toJson(writer: JsonWriter, value: PurchaseReceiptGoogle?) {
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("data")
		stringAdapter.toJson(writer, value.data)
		writer.name("signature")
		stringAdapter.toJson(writer, value.signature)
		writer.endObject()
	}
}

/*
 * Converts PurchaseReceipt to and from JSON with the keys type and receipt; the receipt part is
 * delegated to the PurchaseReceiptGoogle adapter. Only type has a default, so it alone is tracked
 * in a mask. If type was read, fromJson calls the constructor directly. If it was absent, a cached
 * reflective constructor is called instead, so the declared default fills it in. receipt is
 * required on both paths.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker
import com.squareup.moshi.internal.Util

class PurchaseReceiptJsonAdapter(moshi: Moshi) : JsonAdapter<PurchaseReceipt>() {

	private val options = JsonReader.Options.of("type", "receipt")
	private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "type")
	private val purchaseReceiptGoogleAdapter = moshi.adapter<PurchaseReceiptGoogle>(PurchaseReceiptGoogle::class.java, emptySet(), "receipt")

	override fun toString() = "GeneratedJsonAdapter(${"PurchaseReceipt"})"

	@Volatile
	private var constructorRef: Constructor<PurchaseReceipt>? = null

	override fun fromJson(reader: JsonReader): PurchaseReceipt {
		// Only bit 0x01, for type, is ever cleared; reading receipt leaves the mask alone because
		// receipt has no default to choose.
		var maskLoc = -1
		var type: String? = null
		var receipt: PurchaseReceiptGoogle? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				0 -> {
					type = stringAdapter.fromJson(reader)
					if (type == null) {
						throw Util.unexpectedNull( "type","type", reader)
					}
					maskLoc = maskLoc and 0x01.inv()
				}
				1 -> {
					receipt = purchaseReceiptGoogleAdapter.fromJson(reader)
					if (receipt == null) {
						throw Util.unexpectedNull("receipt", "receipt", reader)
					}
				}
				-1 -> {
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		// 0xfffffffe means type was present, so its value is used as read. If type was absent the
		// mask stays -1, and control goes to the reflective branch.
		return if (maskLoc == 0xfffffffe.toInt())
			PurchaseReceipt(
				type = type!!,
				receipt = receipt ?: throw Util.missingProperty("receipt", "receipt", reader)
			)
		else {
			// The synthetic constructor takes the two values, the mask and a marker. The set bit
			// 0x01 makes it use the default "GOOGLE" for the null type.
			val currentConstructor = constructorRef ?: PurchaseReceipt::class.java.getDeclaredConstructor(String::class.java, PurchaseReceiptGoogle::class.java, Int::class.javaPrimitiveType, DefaultConstructorMarker::class.java).also { constructorRef = it }
			return currentConstructor.newInstance(
				type,
				receipt ?: throw Util.missingProperty("receipt", "receipt", reader),
				maskLoc,
				null
			)
		}
	}

	override fun toJson(writer: JsonWriter, value: PurchaseReceipt?) {
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("type")
		stringAdapter.toJson(writer, value.type)
		writer.name("receipt")
		purchaseReceiptGoogleAdapter.toJson(writer, value.receipt)
		writer.endObject()
	}
}

/*
 * Converts PendingPushNotificationInfo to and from a JSON object with eight keys, using Moshi
 * adapters for the enum, string, Uri and Calendar parts. fromJson matches each key by its index in
 * options, stores the value and clears that key's bit in a mask. It then builds the object one of
 * two ways. If all eight keys were seen, it calls the constructor directly. Otherwise it calls a
 * cached reflective constructor and passes the mask, so the remaining bits pick the declared
 * defaults. toJson writes every key back in the same fixed order.
 */
package com.dravafen.igglo.internals

import android.net.Uri
import com.dravafen.igglo.internals.PendingPushNotificationHandler.PendingPushNotificationInfo
import com.dravafen.igglo.internals.PendingPushNotificationHandler.PushType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import java.util.Calendar
import kotlin.jvm.internal.DefaultConstructorMarker
import com.squareup.moshi.internal.Util

class PendingPushNotificationHandler_PendingPushNotificationInfoJsonAdapter(moshi: Moshi) : JsonAdapter<PendingPushNotificationInfo>() {

	/**
	 * The order of these names sets the index that selectName returns, so cases 0 to 7 in fromJson
	 * must follow it.
	 */
	private val options = JsonReader.Options.of(
		"type",
		"id",
		"title",
		"body",
		"sender",
		"link",
		"profileImage",
		"received"
	)

	private val nullablePushTypeAdapter = moshi.adapter<PushType?>(PushType::class.java, emptySet(), "type")
	private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "id")
	/**
	 * This one adapter serves title, body and sender, the three keys fromJson refuses to accept as
	 * null.
	 */
	private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "title")
	private val nullableUriAdapter = moshi.adapter<Uri?>(Uri::class.java, emptySet(), "link")
	private val nullableCalendarAdapter = moshi.adapter<Calendar?>(Calendar::class.java, emptySet(), "received")

	override fun toString() = "GeneratedJsonAdapter(${"PendingPushNotificationHandler.PendingPushNotificationInfo"})"

	/**
	 * The reflective constructor lookup is cached here after first use; it is volatile so other
	 * threads see it, and a race at worst looks it up twice.
	 */
	@Volatile
	private var constructorRef: Constructor<PendingPushNotificationInfo>? = null

	override fun fromJson(reader: JsonReader): PendingPushNotificationInfo {

		// All bits start set, and each key read clears its own bit: type 0x01, id 0x02, title
		// 0x04, body 0x08, sender 0x10, link 0x20, profileImage 0x40, received 0x80. Reading only
		// type and title gives 0xfffffffa.
		var maskLoc = -1
		var type: PushType? = null
		var id: String? = null
		var title: String? = null
		var body: String? = null
		var sender: String? = null
		var link: Uri? = null
		var profileImage: Uri? = null
		var received: Calendar? = null
		reader.beginObject()
		while (reader.hasNext()) {
			when (reader.selectName(options)) {
				-1 -> {
					// An unrecognised key is skipped together with its value, so extra fields
					// never make parsing fail.
					reader.skipName()
					reader.skipValue()
				}
				0 -> {
					type = nullablePushTypeAdapter.fromJson(reader)
					maskLoc = maskLoc and 0x01.inv()
				}
				1 -> {
					id = nullableStringAdapter.fromJson(reader)
					maskLoc = maskLoc and 0x02.inv()
				}
				2 -> {
					title = stringAdapter.fromJson(reader)
					// A JSON null fails at once. A missing title only leaves the variable null and
					// its bit set.
					if (title == null) {
						throw Util.unexpectedNull("title", "title", reader)
					}
					maskLoc = maskLoc and 0x04.inv()
				}
				3 -> {
					body = stringAdapter.fromJson(reader)
					if (body == null) {
						throw Util.unexpectedNull("body", "body", reader)
					}
					maskLoc = maskLoc and 0x08.inv()
				}
				4 -> {
					sender = stringAdapter.fromJson(reader)
					if (sender == null) {
						throw Util.unexpectedNull("sender", "sender", reader)
					}
					maskLoc = maskLoc and 0x10.inv()
				}
				5 -> {
					link = nullableUriAdapter.fromJson(reader)
					maskLoc = maskLoc and 0x20.inv()
				}
				6 -> {
					profileImage = nullableUriAdapter.fromJson(reader)
					maskLoc = maskLoc and 0x40.inv()
				}
				7 -> {
					received = nullableCalendarAdapter.fromJson(reader)
					maskLoc = maskLoc and 0x80.inv()
				}
			}
		}
		reader.endObject()

		// 0xffffff00 means all eight bits were cleared. The !! cannot throw here, because each of
		// title, body and sender was read and null-checked.
		return if (maskLoc == 0xffffff00.toInt())
			PendingPushNotificationInfo(
				type = type,
				id = id,
				title = title!!,
				body = body!!,
				sender = sender!!,
				link = link,
				profileImage = profileImage,
				received = received
			)
		else {
			// This looks up the synthetic constructor that takes the eight values plus an int mask
			// and a marker. The set bits tell it which parameters to replace with their declared
			// defaults.
			val currentConstructor = constructorRef ?: PendingPushNotificationInfo::class.java.getDeclaredConstructor(
				PushType::class.java,
				String::class.java,
				String::class.java,
				String::class.java,
				String::class.java,
				Uri::class.java,
				Uri::class.java,
				Calendar::class.java,
				Int::class.javaPrimitiveType,
				DefaultConstructorMarker::class.java
			).also { constructorRef = it }
			// The mask goes in as read, for example 0xfffffffa; the marker argument is always
			// null.
			return currentConstructor.newInstance(
				type,
				id,
				title,
				body,
				sender,
				link,
				profileImage,
				received,
				maskLoc,
				null
			)
		}
	}

	/**
	 * Null-valued properties are still written out, as explicit JSON nulls handed to the nullable
	 * adapters.
	 */
	override fun toJson(writer: JsonWriter, value: PendingPushNotificationInfo?) {
		if (value == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("type")
		nullablePushTypeAdapter.toJson(writer, value.type)
		writer.name("id")
		nullableStringAdapter.toJson(writer, value.id)
		writer.name("title")
		stringAdapter.toJson(writer, value.title)
		writer.name("body")
		stringAdapter.toJson(writer, value.body)
		writer.name("sender")
		stringAdapter.toJson(writer, value.sender)
		writer.name("link")
		nullableUriAdapter.toJson(writer, value.link)
		writer.name("profileImage")
		nullableUriAdapter.toJson(writer, value.profileImage)
		writer.name("received")
		nullableCalendarAdapter.toJson(writer, value.received)
		writer.endObject()
	}
}

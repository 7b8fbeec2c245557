/*
 * Converts Notification objects to and from JSON objects with five keys. Reading matches each name
 * against an options table, hands the value to a per-type adapter obtained from Moshi, and clears
 * one bit in a mask for each key seen. If all five keys were seen, the primary constructor is
 * called. Otherwise the Kotlin defaults constructor is found by reflection, cached in
 * constructorRef, and given the mask so that absent properties take their declared defaults.
 * Writing always emits all five keys in fixed order and rejects a null notification.
 */
package com.dravafen.igglo.model

import android.net.Uri
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Calendar

/**
 * NotificationJsonAdapter
 *
 * JSON adapter for [Notification].
 *
 */

@Suppress("SpellCheckingInspection")
class NotificationJsonAdapter (moshi: Moshi) : JsonAdapter<Notification>() {

    /**
     * Each name's index here is the value selectName returns, so the order must match the when
     * branches 0 to 4 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("notification_id", "text", "time", "link", "unread")

    /**
     * Looked up on first need; concurrent first calls may each look it up, and their results are
     * equivalent.
     */
    @Volatile
    private var constructorRef: Constructor<Notification>?  = null
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "notification_id")
    private val calendarAdapter: JsonAdapter<Calendar> = moshi.adapter(Calendar::class.java, emptySet(), "time")
    private val nullableUriAdapter: JsonAdapter<Uri?> = moshi.adapter(Uri::class.java, emptySet(), "link")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "unread")

    override fun fromJson(reader: JsonReader): Notification {

        var notificationId: String? = null
        var text: String? = null
        var time: Calendar?  = null
        var link: Uri? = null
        // Starts as false, not null, so a missing key passes false into the defaults constructor,
        // whose mask bit then makes it use the declared default.
        var unread: Boolean? = false
        // One bit per property; a cleared bit means the property was read.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here throws rather than being stored; a repeated key overwrites
                    // the earlier value and clears the same bit again.
                    notificationId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notification_id","notification_id", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text","text", reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    time = calendarAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time","time", reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    // Only link accepts null, and an explicit null still clears its bit, so the
                    // constructor keeps null instead of the default.
                    link = nullableUriAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    unread = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("unread","unread", reader)
                    mask = mask and 0x10.inv()
                }
                -1 -> {
                    //  unknown name: skip it together with its value
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // 0xFFFFFFE0 is -1 with the low five bits cleared, meaning every key was seen; with only
        // link absent, mask ends as 0xFFFFFFE8 and the else branch runs.
        return if (mask == 0xFFFFFFE0.toInt()) {

            //  all five properties were read, so the primary constructor can be used
            Notification(
                notificationId as String,
                text as String,
                time as Calendar,
                link,
                unread!!
            )

        }
        else {

            //  some properties are missing: the synthetic constructor fills in their defaults
            val localConstructor: Constructor<Notification> = constructorRef ?: Notification::class.java
                .getDeclaredConstructor(
                    String::class.java, String::class.java, Calendar::class.java,
                    Uri::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                .also{ constructorRef = it }
            // Bits still set in mask mark the absent properties; the trailing null fills the
            // marker parameter.
            localConstructor.newInstance(
                notificationId,
                text, time,
                link,
                unread,
                mask,
                null
            )
        }
    }

    override fun toString(): String {
        return StringBuilder(34)
            .append("GeneratedJsonAdapter(")
            .append("Notification")
            .append(')')
            .toString()
    }

    override fun toJson(writer: JsonWriter, notification: Notification?) {

        if (notification == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("notification_id")
        stringAdapter.toJson(writer, notification.notificationId)
        writer.name("text")
        stringAdapter.toJson(writer, notification.text)
        writer.name("time")
        calendarAdapter.toJson(writer, notification.time)
        writer.name("link")
        nullableUriAdapter.toJson(writer, notification.link)
        writer.name("unread")
        booleanAdapter.toJson(writer, notification.isUnread)
        writer.endObject()
    }
}

/*
 * Converts Message objects to and from JSON objects with snake_case keys through Moshi's streaming
 * reader and writer. fromJson walks the object once, matching each key to an index in the options
 * table and holding values in local nullables. After endObject it checks that all six keys were
 * seen, then builds the Message. toJson writes the same six keys in a fixed order through the same
 * delegate adapters, which are looked up from the Moshi instance once, when this adapter is built.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.util.Calendar

class MessageJsonAdapter(moshi: Moshi) : JsonAdapter<Message>() {
    /**
     * Positions in this table are the indices selectName returns, so this order must match the
     * when branches in fromJson; inserting a key in the middle shifts every later branch.
     */
    private val options = JsonReader.Options.of("message_id", "message", "sent_time",
            "system_message", "own_message", "unread")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "message_id")

    /**
     * The Moshi instance must resolve an adapter for Calendar, or building this adapter fails.
     */
    private val calendarAdapter: JsonAdapter<Calendar> = moshi.adapter(Calendar::class.java, emptySet(), "sent_time")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "system_message")

    override fun fromJson(reader: JsonReader): Message? {
        var messageId: String? = null
        var message: String? = null
        var sentTime: Calendar? = null
        var systemMessage: Boolean? = null
        var ownMessage: Boolean? = null
        var unread: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice keeps its later value. An explicit JSON null for a known
            // key fails here through unexpectedNull rather than counting as missing.
            when (reader.selectName(options)) {
                0 -> messageId = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("message_id", "message_id", reader)
                1 -> message = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("message", "message", reader)
                2 -> sentTime = calendarAdapter.fromJson(reader) ?:
                        throw unexpectedNull("sent_time", "sent_time", reader)
                3 -> systemMessage = booleanAdapter.fromJson(reader) ?:
                        throw unexpectedNull("system_message", "system_message", reader)
                4 -> ownMessage = booleanAdapter.fromJson(reader) ?:
                        throw unexpectedNull("own_message", "own_message", reader)
                5 -> unread = booleanAdapter.fromJson(reader) ?:
                        throw unexpectedNull("unread", "unread", reader)
                -1 -> { // Unknown name, skip it.
                    // selectName leaves an unmatched name unconsumed, so skipName has to run
                    // before skipValue; with an extra key such as "extra":[1,2], the key and its
                    // whole array are dropped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // The checks run in field order, so an empty object {} is reported as missing message_id
        // even though all six keys are absent.
        if (messageId == null) throw missingProperty("message_id", "message_id", reader)
        if (message == null) throw missingProperty("message", "message", reader)
        if (sentTime == null) throw missingProperty("sent_time", "sent_time", reader)
        if (systemMessage == null) throw missingProperty("system_message", "system_message", reader)
        if (ownMessage == null) throw missingProperty("own_message", "own_message", reader)
        if (unread == null) throw missingProperty("unread", "unread", reader)
    
        return Message(messageId, message, sentTime, systemMessage, ownMessage, unread)
    }

    /**
     * A null Message is rejected with a NullPointerException instead of being written as JSON
     * null.
     */
    override fun toJson(writer: JsonWriter, value: Message?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("message_id")
        stringAdapter.toJson(writer, value.message_id)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("sent_time")
        calendarAdapter.toJson(writer, value.sent_time)
        writer.name("system_message")
        booleanAdapter.toJson(writer, value.system_message)
        writer.name("own_message")
        booleanAdapter.toJson(writer, value.own_message)
        writer.name("unread")
        booleanAdapter.toJson(writer, value.unread)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(29).append("GeneratedJsonAdapter(").append("Message").append(')')
                .toString()
    }
}

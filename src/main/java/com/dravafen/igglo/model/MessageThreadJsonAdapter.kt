/*
 * Converts MessageThread objects to and from JSON objects whose keys are the snake_case forms of
 * the Kotlin property names. fromJson reads the object in one pass, mapping each key through the
 * options table to a branch that stores its value in a local nullable. After endObject it checks
 * that all eight keys were present, then calls the constructor. toJson writes the same eight keys
 * in the same order. The String, Uri, Calendar and Boolean delegates are resolved from the Moshi
 * instance once, at construction, and all the string fields share one delegate.
 */
package com.dravafen.igglo.model

import android.net.Uri
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.util.Calendar

class MessageThreadJsonAdapter(moshi: Moshi) : JsonAdapter<MessageThread>() {
    /**
     * selectName returns a position in this table, and the when branches in fromJson depend on
     * these exact indices, so keys must not be reordered without updating the branches.
     */
    private val options = JsonReader.Options.of("message_thread_id", "from_user", "from_user_id",
            "from_user_image", "to_user_id", "message", "last_message", "unread")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "message_thread_id")

    /**
     * The Moshi instance must resolve an adapter for android.net.Uri, or building this adapter
     * fails.
     */
    private val uriAdapter: JsonAdapter<Uri> = moshi.adapter(Uri::class.java, emptySet(), "from_user_image")

    private val calendarAdapter: JsonAdapter<Calendar> = moshi.adapter(Calendar::class.java, emptySet(), "last_message")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "unread")

    override fun fromJson(reader: JsonReader): MessageThread? {
        var messageThreadId: String? = null
        var fromUser: String? = null
        var fromUserId: String? = null
        var fromUserImage: Uri? = null
        var toUserId: String? = null
        var message: String? = null
        var lastMessage: Calendar? = null
        var unread: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // If a key repeats, its last value wins. An explicit null for any known key throws at
            // once, which is separate from the missing-key checks after the loop.
            when (reader.selectName(options)) {
                0 -> messageThreadId = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("message_thread_id", "message_thread_id", reader)
                1 -> fromUser = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("from_user", "from_user", reader)
                2 -> fromUserId = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("from_user_id", "from_user_id", reader)
                3 -> fromUserImage = uriAdapter.fromJson(reader) ?:
                        throw unexpectedNull("from_user_image", "from_user_image", reader)
                4 -> toUserId = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("to_user_id", "to_user_id", reader)
                5 -> message = stringAdapter.fromJson(reader) ?:
                        throw unexpectedNull("message", "message", reader)
                6 -> lastMessage = calendarAdapter.fromJson(reader) ?:
                        throw unexpectedNull("last_message", "last_message", reader)
                7 -> unread = booleanAdapter.fromJson(reader) ?:
                        throw unexpectedNull("unread", "unread", reader)
                -1 -> { // Unknown name, skip it.
                    // selectName does not consume an unknown name, so skipName must come before
                    // skipValue. Skipping lets responses carry extra keys, including nested
                    // objects, without failing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Because the checks run top to bottom, the first absent key in this order is the one
        // reported; an empty object reports message_thread_id.
        if (messageThreadId == null) throw missingProperty("message_thread_id", "message_thread_id", reader)
        if (fromUser == null) throw missingProperty("from_user", "from_user", reader)
        if (fromUserId == null) throw missingProperty("from_user_id", "from_user_id", reader)
        if (fromUserImage == null) throw missingProperty("from_user_image", "from_user_image", reader)
        if (toUserId == null) throw missingProperty("to_user_id", "to_user_id", reader)
        if (message == null) throw missingProperty("message", "message", reader)
        if (lastMessage == null) throw missingProperty("last_message", "last_message", reader)
        if (unread == null) throw missingProperty("unread", "unread", reader)

        return MessageThread(messageThreadId, fromUser, fromUserId, fromUserImage, toUserId,
                message, lastMessage, unread)
    }

    override fun toJson(writer: JsonWriter, thread: MessageThread?) {
        // A null thread throws a NullPointerException rather than producing JSON null.
        if (thread == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("message_thread_id")
        stringAdapter.toJson(writer, thread.messageThreadId)
        writer.name("from_user")
        stringAdapter.toJson(writer, thread.fromUser)
        writer.name("from_user_id")
        stringAdapter.toJson(writer, thread.fromUserId)
        writer.name("from_user_image")
        uriAdapter.toJson(writer, thread.fromUserImage)
        writer.name("to_user_id")
        stringAdapter.toJson(writer, thread.toUserId)
        writer.name("message")
        stringAdapter.toJson(writer, thread.message)
        writer.name("last_message")
        calendarAdapter.toJson(writer, thread.lastMessage)
        writer.name("unread")
        // isUnread is written under the key unread, the same key fromJson reads at index 7, so the
        // value round-trips.
        booleanAdapter.toJson(writer, thread.isUnread)
        writer.endObject()
    }

    override fun toString(): String {
        return StringBuilder(35).append("GeneratedJsonAdapter(").append("MessageThread").append(')')
                .toString()
    }
}

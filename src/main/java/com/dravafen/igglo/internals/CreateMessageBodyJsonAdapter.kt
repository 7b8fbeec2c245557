/*
 * Maps CreateMessageBody to and from a JSON object with three required snake_case string fields.
 * fromJson collects each field as it appears, in any order, and builds the object only once all
 * three are present. toJson always writes them in one fixed order.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

/**
 * Moshi JSON adapter for [CreateMessageBody].
 *
 * @see [CreateMessageBody]
 */

internal class CreateMessageBodyJsonAdapter(moshi: Moshi) : JsonAdapter<CreateMessageBody>() {
    /**
     * The index order here, 0 to 2, is what the when branches in fromJson rely on, so reordering
     * the names means changing those branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("to_user_id", "message",
            "message_thread_id")

    /**
     * One String adapter serves all three fields, even though it is looked up under the first
     * field's name.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "to_user_id")

    override fun fromJson(reader: JsonReader): CreateMessageBody {
        var toUserId: String? = null
        var message: String? = null
        var messageThreadId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> toUserId = stringAdapter.fromJson(reader) ?:
						throw unexpectedNull("to_user_id", "to_user_id", reader)
                1 -> message = stringAdapter.fromJson(reader) ?:
						throw unexpectedNull("message", "message", reader)
                2 -> messageThreadId = stringAdapter.fromJson(reader) ?:
						throw unexpectedNull("message_thread_id", "message_thread_id", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing fields are checked one at a time, first to_user_id, then message, then
        // message_thread_id, so an empty object {} reports to_user_id.
        return CreateMessageBody(
                toUserId = toUserId ?: throw missingProperty("to_user_id", "to_user_id", reader),
                message = message ?: throw missingProperty("message", "message", reader),
                messageThreadId = messageThreadId ?: throw missingProperty("message_thread_id", "message_thread_id",
                        reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: CreateMessageBody?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("to_user_id")
        stringAdapter.toJson(writer, value.toUserId)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.name("message_thread_id")
        stringAdapter.toJson(writer, value.messageThreadId)
        writer.endObject()
    }

    /**
     * Capacity 39 is the exact length of the result: 21 characters of prefix, 17 for the type name
     * and one parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(")
        append("CreateMessageBody")
        append(')')
    }
}

package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass
import app.extensions.StableIdItem
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class Message(
        val message_id: String,
        val message: String,
        val sent_time: Calendar,
        /**
         * True if the message was generated automatically by the system, false if not.
         */
        val system_message: Boolean,
        val own_message: Boolean,
        /**
         * True if the message has not been read by the user.
         */
        val unread: Boolean) : StableIdItem<Message> {

    /**
     * message_id serves as the stable identity.
     */
    override val stableId
        get() = message_id

    /**
     * Sorts by sent_time ascending. Equal times fall back to message_id, so the order stays
     * deterministic.
     */
    override fun compareTo(other: Message): Int {
        return if (other.sent_time > sent_time) -1
        else if (other.sent_time < sent_time) 1
        else message_id.compareTo(other.message_id)
    }
}

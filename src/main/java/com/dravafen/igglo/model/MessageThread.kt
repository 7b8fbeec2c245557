/*
 * Holds the summary of one message thread. Threads sort with the newest lastMessage first, and the
 * thread id serves as the stable id.
 */
package com.dravafen.igglo.model

import android.net.Uri
import app.extensions.StableIdItem
import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class MessageThread(
        val messageThreadId: String,
        val fromUser: String,
        val fromUserId: String,
        val fromUserImage: Uri,
        val toUserId: String,
        val message: String,
        val lastMessage: Calendar,
        val isUnread: Boolean
) : StableIdItem<MessageThread> {

    /**
     * Returns 1 when the other thread is newer, so sorting puts newer threads first: this at 10:00
     * against other at 09:00 gives -1. Equal times fall back to ascending id, so the result is 0
     * only when the ids also match.
     */
    override fun compareTo(other: MessageThread): Int {
        return when {
            other.lastMessage > lastMessage -> 1
            other.lastMessage < lastMessage -> -1
            else -> messageThreadId.compareTo(other.messageThreadId)
        }
    }

    override val stableId get() = messageThreadId

    // Lists the fields under their JSON names.
    override fun toString(): String {
        return "MessageThread(message_thread_id=$messageThreadId, from_user=$fromUser, from_user_id=$fromUserId" +
                ", from_user_image=$fromUserImage, to_user_id=$toUserId, message=$message" +
                ", last_message=$lastMessage, unread=$isUnread)"
    }
}

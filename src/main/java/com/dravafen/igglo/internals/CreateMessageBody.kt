package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

/**
 * Body of a new message; CreateMessageBodyJsonAdapter writes the fields as to_user_id, message and
 * message_thread_id.
 */
@JsonClass(generateAdapter = true)
data class CreateMessageBody(
  val toUserId: String,
  val message: String,
  val messageThreadId: String
)

package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

/**
 * The payload part of the login token; user_id is the signed-in user's id.
 */
@JsonClass(generateAdapter = true)
data class JwtPayload(
  val user_id: String
)

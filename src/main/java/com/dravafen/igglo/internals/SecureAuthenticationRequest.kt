/*
 * Holds auth_url and request_id strings, serialized by a generated adapter.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@Suppress("DEPRECATION")
@JsonClass(generateAdapter = true)
data class SecureAuthenticationRequest(
  val auth_url: String,
  val request_id: String
)

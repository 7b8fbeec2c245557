/*
 * Push token payload; device_type becomes "ANDROID" when not given.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PushRegistrationData (
	val token: String,
	val device_type: String = "ANDROID"
)

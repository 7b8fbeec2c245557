/*
 * Pairs a success flag with the error detail describing the outcome.
 */
package com.dravafen.igglo.activity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthenticationResult(
    val success: Boolean,
    val error: AuthenticationError
)

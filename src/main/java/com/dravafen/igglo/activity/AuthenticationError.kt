/*
 * Carries one error reason, defaulting to NO_ERROR when none is given.
 */
package com.dravafen.igglo.activity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthenticationError(
    val reason: AuthenticationErrorReason = AuthenticationErrorReason.NO_ERROR
)

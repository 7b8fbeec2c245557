/*
 * Optional extra error data, holding a nullable list of UserRemovalNotPermittedReason.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppErrorDataShape(
    val reasons: List<UserRemovalNotPermittedReason>?,
)

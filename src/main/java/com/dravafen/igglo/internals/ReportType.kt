/*
 * Report target kinds, serialized by Moshi's built-in enum adapter.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class ReportType {
    USER_PROFILE,
    MESSAGE_THREAD,
    PROPERTY,
}

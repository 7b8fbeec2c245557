/*
 * Lists the outcomes an authentication error can report, including no error.
 */
package com.dravafen.igglo.activity

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class AuthenticationErrorReason {
    CANCELED,
    ERROR,
    NO_ERROR,
}

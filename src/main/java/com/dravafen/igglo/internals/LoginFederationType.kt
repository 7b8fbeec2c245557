/*
 * Login kinds; with no adapter generated, Moshi's built-in enum handling maps the constants by
 * name.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class LoginFederationType {
    FACEBOOK, EMAIL
}

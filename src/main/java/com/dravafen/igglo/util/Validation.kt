/*
 * String checks for email format, password length and version-4 UUIDs.
 */
package com.dravafen.igglo.util

import app.extensions.trimWhitespace
import java.util.UUID
import java.util.regex.Pattern

private val emailPattern = Pattern.compile("[^, ]+@[^, ]+\\.[^, ]+")

fun isValidEmail(str: String): Boolean = emailPattern.matcher(str.trimWhitespace()).matches()
fun isValidPassword(password: String): Boolean = password.length >= 8
fun isValidUuidV4(str: String): Boolean {
    // Malformed input makes UUID.fromString throw, which getOrDefault turns into false.
    // Well-formed UUIDs of other versions also give false.
    return runCatching {
        val version = UUID.fromString(str).version()
        version == 4
    }.getOrDefault(false)
}

/*
 * A three-way answer, which Moshi reads and writes by its constant names.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class YesNoUnknown {
    YES,
    NO,
    UNKNOWN
}

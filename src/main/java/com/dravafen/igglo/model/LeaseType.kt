/*
 * Lease kinds, matched by Moshi to JSON strings by constant name.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class LeaseType {
    FIXED_TERM,
    CONTINUOUS
}

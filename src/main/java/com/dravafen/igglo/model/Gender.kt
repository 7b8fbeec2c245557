/*
 * Enumerates four gender values, with no generated Moshi adapter requested.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class Gender {
    UNSET,
    UNDEFINED,
    FEMALE,
    MALE
}

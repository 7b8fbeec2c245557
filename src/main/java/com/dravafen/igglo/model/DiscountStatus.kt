/*
 * Lists the states a discount can be in, converted by constant name.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class DiscountStatus {
    PENDING,
    ACTIVE,
    USED,
    CANCELED
}

package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

/**
 * Constant names are matched exactly against the JSON strings.
 */
@JsonClass(generateAdapter = false)
enum class InvoiceStatus {
    draft,
    open,
    paid,
    uncollectible,
    void
}

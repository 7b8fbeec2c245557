/*
 * Holds one history entry: an optional id, optional from and to times, and five address fields
 * that default to empty strings.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class HistoryItem(
    val item_id: String? = null,
    val from: Calendar? = null,
    val to: Calendar? = null,
    val address: String = "",
    val city: String = "",
    val postal_code: String = "",
    val country: String = "",
    val region: String = ""
)

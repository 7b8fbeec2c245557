/*
 * Lifecycle states of a recommendation, read and written by name.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class RecommendationStatus {
    PENDING,
    ACCEPTED,
    DECLINED
}

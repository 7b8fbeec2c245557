/*
 * Holds one recommendation with six required properties; @JsonClass(generateAdapter = true) gives
 * it a Moshi adapter keyed by these property names.
 */
package com.dravafen.igglo.model

import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class Recommendation(
    val recommendation_id: String,
    val name: String,
    val relation: RelationType,
    val why: String,
    val status: RecommendationStatus,
    val requested: Calendar
)

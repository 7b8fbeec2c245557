/*
 * Holds one RecommendationStatus, serialized by a generated Moshi adapter.
 */
package com.dravafen.igglo.internals

import com.dravafen.igglo.model.RecommendationStatus
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecommendationStatusUpdate(
  val status: RecommendationStatus
)

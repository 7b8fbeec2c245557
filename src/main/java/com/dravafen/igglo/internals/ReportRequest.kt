/*
 * Holds report target type, id and reason; generated Moshi adapter.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportRequest(
  val target_type: ReportType,
  val target_id: String,
  val reason: String
)

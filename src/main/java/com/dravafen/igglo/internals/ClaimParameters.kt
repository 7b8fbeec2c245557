package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

/**
 * Body of a campaign reward claim; key is the campaign's id.
 */
@JsonClass(generateAdapter = true)
data class ClaimParameters(
  val key: String
)

/*
 * Holds one Int, available_circles, serialized by a generated Moshi adapter.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoveSearchResponse(
  val available_circles: Int
)

/*
 * A response pairing a Search with a count of available circles, both required.
 */
package com.dravafen.igglo.internals

import com.dravafen.igglo.model.Search
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateOrExtendSearchResponse(
        val search: Search,
        val available_circles: Int
)

/*
 * Holds the share and preview strings of a response; Moshi generates its adapter.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShareProfileResponse(val share: String, val preview: String)

/*
 * Both fields are optional and become null when absent from the JSON.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FederationData(
        val access_token: String? = null,
        val password: String? = null
)

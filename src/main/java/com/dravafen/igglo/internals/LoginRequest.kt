/*
 * Login request body: an optional email plus a required federation type and its data.
 */
package com.dravafen.igglo.internals

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginRequest(
    val email: String? = null,
    val federation_type: LoginFederationType,
    val federation_data: FederationData,
)

/*
 * An ApiException subtype built from a Retrofit response and its error body.
 */
package com.dravafen.igglo.internals

import retrofit2.Response

class InvalidDiscountLink(response: Response<*>, errorBody: String) : ApiException(response, errorBody)

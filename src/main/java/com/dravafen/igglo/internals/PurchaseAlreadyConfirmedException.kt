/*
 * Signals that a purchase was already confirmed, carrying the Retrofit response and error body.
 */
package com.dravafen.igglo.internals

import retrofit2.Response

internal class PurchaseAlreadyConfirmedException(
	response: Response<*>,
	errorBody: String
) : ApiException(response, errorBody)

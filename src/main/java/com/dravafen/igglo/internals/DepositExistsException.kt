/*
 * An ApiException subtype that lets callers single out this error by its type.
 */
package com.dravafen.igglo.internals

import retrofit2.Response

internal class DepositExistsException(response: Response<*>, errorBody: String) : ApiException(response, errorBody)

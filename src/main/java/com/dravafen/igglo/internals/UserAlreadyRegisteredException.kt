/*
 * ApiException raised when a user is already registered, carrying the response and error body.
 */
package com.dravafen.igglo.internals

import retrofit2.Response

class UserAlreadyRegisteredException(
  response: Response<*>,
  errorBody: String
) : ApiException(response, errorBody)

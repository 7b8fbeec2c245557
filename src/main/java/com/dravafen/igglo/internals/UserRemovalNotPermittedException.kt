/*
 * ApiException that also lists the reasons why removing a user was refused.
 */
package com.dravafen.igglo.internals

import retrofit2.Response

class UserRemovalNotPermittedException(
  response: Response<*>,
  errorBody: String,
  val reasons: List<UserRemovalNotPermittedReason>
) : ApiException(response, errorBody)

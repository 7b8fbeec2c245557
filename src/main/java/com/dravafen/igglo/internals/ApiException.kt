/*
 * An exception that keeps the failed Retrofit response, with a message listing the URL, the HTTP
 * code and the raw error body.
 */
package com.dravafen.igglo.internals

import retrofit2.Response

open class ApiException(val response: Response<*>, errorBody: String) : Exception(
    "API call returned a fail status.\n" +
            "    * URL: ${response.raw().request.url}\n" +
            "    * HTTP Code: ${response.code()}\n" +
            "    * API response: '''${errorBody}'''"
)

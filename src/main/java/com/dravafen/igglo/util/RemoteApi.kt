/*
 * Retrofit interface that GETs any URL and returns the raw response body.
 */
package com.dravafen.igglo.util

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

internal interface RemoteApi {
    @GET
    fun fetchResource(@Url resource: String): Call<ResponseBody>
}

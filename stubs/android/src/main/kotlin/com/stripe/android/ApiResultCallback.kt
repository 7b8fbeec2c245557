// Stand-in for Stripe's ApiResultCallback (stripe-android), which can't be had here.
package com.stripe.android

interface ApiResultCallback<ResultType> {
    fun onSuccess(result: ResultType)
    fun onError(e: Exception)
}

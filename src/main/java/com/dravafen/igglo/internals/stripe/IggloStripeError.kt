/*
 * Exception whose message lists a Stripe failure's code, its message (empty when null) and the
 * StripeError.
 */
package com.dravafen.igglo.internals.stripe

import com.stripe.android.StripeError

internal class IggloStripeError(errorCode: Int, errorMessage: String?,
                                stripeError: StripeError?):
    Exception("Stripe error occurred:\n    * errorCode: $errorCode\n    * errorMessage: ${errorMessage ?: ""}\n    * stripeError: $stripeError")

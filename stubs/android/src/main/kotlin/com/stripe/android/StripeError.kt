// Stand-in for Stripe's StripeError (stripe-android), which can't be had here.
package com.stripe.android

/** An error answer from the payment service. */
data class StripeError(val message: String?)

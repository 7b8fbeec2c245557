// Stand-in for Stripe's SetupIntent and ConfirmSetupIntentParams (stripe-android), which can't be
// had here.
package com.stripe.android.model

/** A request to save a payment method for later charges, and its state. */
data class SetupIntent(
    val clientSecret: String?,
    val paymentMethodId: String?,
    val status: Status
) {
    enum class Status { RequiresPaymentMethod, RequiresConfirmation, RequiresAction, Processing, Canceled, Succeeded }
}

/** What Stripe.confirmSetupIntent confirms: a payment method for a setup intent. */
data class ConfirmSetupIntentParams(
    val paymentMethodId: String,
    val clientSecret: String
) {
    companion object {
        @JvmStatic
        fun create(paymentMethodId: String, clientSecret: String): ConfirmSetupIntentParams =
            ConfirmSetupIntentParams(paymentMethodId, clientSecret)
    }
}

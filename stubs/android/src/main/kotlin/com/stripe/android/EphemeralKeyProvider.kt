// Stand-in for Stripe's EphemeralKeyProvider and EphemeralKeyUpdateListener (stripe-android),
// which can't be had here.
package com.stripe.android

/** The app's source of short-lived customer keys. */
interface EphemeralKeyProvider {
    fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener)
}

interface EphemeralKeyUpdateListener {
    /** The key object as JSON text. */
    fun onKeyUpdate(stripeResponseJson: String)

    fun onKeyUpdateFailure(responseCode: Int, message: String)
}

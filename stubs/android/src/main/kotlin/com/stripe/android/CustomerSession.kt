// Stand-in for Stripe's CustomerSession (stripe-android), which can't be had here.
package com.stripe.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.PaymentMethod
import org.json.JSONException
import org.json.JSONObject

/**
 * The signed-in customer's session: every request first gets a fresh customer key from the app's
 * EphemeralKeyProvider. There is no payment service here, so the customer has only the payment
 * methods saved during this session (PaymentSession saves them).
 */
class CustomerSession private constructor(private val keyProvider: EphemeralKeyProvider) {
    private val handler = Handler(Looper.getMainLooper())
    private val paymentMethods = mutableListOf<PaymentMethod>()

    /** The customer the last key was issued for. */
    var customerId: String? = null
        private set

    interface PaymentMethodsRetrievalListener {
        fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>)
        fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?)
    }

    fun getPaymentMethods(type: PaymentMethod.Type, listener: PaymentMethodsRetrievalListener) {
        withKey(
            { listener.onPaymentMethodsRetrieved(paymentMethods.filter { it.type == type }) },
            { code, message -> listener.onError(code, message, StripeError(message)) }
        )
    }

    internal fun save(method: PaymentMethod): PaymentMethod = method.also { paymentMethods.add(it) }

    private fun withKey(onKey: () -> Unit, onFailure: (Int, String) -> Unit) {
        keyProvider.createEphemeralKey(API_VERSION, object : EphemeralKeyUpdateListener {
            override fun onKeyUpdate(stripeResponseJson: String) {
                val error = readKey(stripeResponseJson)
                handler.post { if (error == null) onKey() else onFailure(0, error) }
            }

            override fun onKeyUpdateFailure(responseCode: Int, message: String) {
                handler.post { onFailure(responseCode, message) }
            }
        })
    }

    /** Takes the customer id from a key object; returns why the key is unusable, or null. */
    private fun readKey(json: String): String? = try {
        val key = JSONObject(json)
        if (key.optString("secret").isEmpty()) "Ephemeral key has no secret"
        else {
            val objects = key.optJSONArray("associated_objects")
            customerId = objects?.optJSONObject(0)?.optString("id")?.takeIf { it.isNotEmpty() }
            null
        }
    } catch (e: JSONException) {
        "Ephemeral key is not JSON: ${e.message}"
    }

    companion object {
        /** The payment API version the keys are asked for. */
        const val API_VERSION = "2020-03-02"

        private var instance: CustomerSession? = null

        @JvmStatic
        fun initCustomerSession(context: Context, keyProvider: EphemeralKeyProvider) {
            instance = CustomerSession(keyProvider).also { session -> session.withKey({}, { _, _ -> }) }
        }

        @JvmStatic
        fun getInstance(): CustomerSession =
            instance ?: throw IllegalStateException("Attempted to get instance of CustomerSession without initialization.")

        @JvmStatic
        fun endCustomerSession() {
            instance = null
        }
    }
}

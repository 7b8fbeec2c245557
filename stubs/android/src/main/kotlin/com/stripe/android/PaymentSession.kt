// Stand-in for Stripe's PaymentSession, PaymentSessionConfig and PaymentSessionData
// (stripe-android), which can't be had here.
package com.stripe.android

import android.content.Intent
import androidx.activity.ComponentActivity
import com.stripe.android.model.CardBrand
import com.stripe.android.model.PaymentMethod
import com.stripe.android.view.BillingAddressFields

/**
 * Picks the customer's payment method. With no payment service here there is no card entry
 * screen: presentPaymentMethodSelection reads the customer's saved methods (CustomerSession) and
 * reports the chosen one; a customer with none saves the service's test card, as if typed in
 * (whether it can be charged is for the setup confirmation, which Stripe refuses here).
 */
class PaymentSession(
    private val activity: ComponentActivity,
    private val config: PaymentSessionConfig
) {
    private var listener: PaymentSessionListener? = null
    private var data = PaymentSessionData(null, config)

    interface PaymentSessionListener {
        fun onCommunicatingStateChanged(isCommunicating: Boolean)
        fun onError(errorCode: Int, errorMessage: String)
        fun onPaymentSessionDataChanged(data: PaymentSessionData)
    }

    fun init(listener: PaymentSessionListener) {
        this.listener = listener
    }

    fun presentPaymentMethodSelection(selectedPaymentMethodId: String? = null) {
        val target = listener ?: return
        target.onCommunicatingStateChanged(true)
        CustomerSession.getInstance().getPaymentMethods(
            PaymentMethod.Type.Card,
            object : CustomerSession.PaymentMethodsRetrievalListener {
                override fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>) {
                    if (activity.isFinishing) return
                    target.onCommunicatingStateChanged(false)
                    val chosen = paymentMethods.firstOrNull { it.id == selectedPaymentMethodId }
                        ?: paymentMethods.firstOrNull()
                        ?: CustomerSession.getInstance().save(TEST_CARD)
                    data = PaymentSessionData(chosen, config)
                    target.onPaymentSessionDataChanged(data)
                }

                override fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?) {
                    if (activity.isFinishing) return
                    target.onCommunicatingStateChanged(false)
                    target.onError(errorCode, errorMessage)
                }
            })
    }

    /**
     * True when the result belongs to a screen this session started. It starts none, so every
     * result is left to the caller.
     */
    fun handlePaymentData(requestCode: Int, resultCode: Int, data: Intent): Boolean = false

    private companion object {
        val TEST_CARD = PaymentMethod("pm_card_visa", PaymentMethod.Type.Card,
            PaymentMethod.Card(CardBrand.Visa, "4242", 12, 2034))
    }
}

class PaymentSessionConfig private constructor(
    val isShippingInfoRequired: Boolean,
    val isShippingMethodRequired: Boolean,
    val billingAddressFields: BillingAddressFields
) {
    class Builder {
        private var shippingInfoRequired = true
        private var shippingMethodsRequired = true
        private var billingAddressFields = BillingAddressFields.None

        fun setShippingInfoRequired(required: Boolean): Builder = apply { shippingInfoRequired = required }
        fun setShippingMethodsRequired(required: Boolean): Builder = apply { shippingMethodsRequired = required }
        fun setBillingAddressFields(fields: BillingAddressFields): Builder = apply { billingAddressFields = fields }
        fun build(): PaymentSessionConfig =
            PaymentSessionConfig(shippingInfoRequired, shippingMethodsRequired, billingAddressFields)
    }
}

/** The current choice; ready to charge once a method is chosen and no shipping is needed. */
class PaymentSessionData internal constructor(
    val paymentMethod: PaymentMethod?,
    config: PaymentSessionConfig
) {
    val isPaymentReadyToCharge: Boolean =
        paymentMethod != null && !config.isShippingInfoRequired && !config.isShippingMethodRequired
}

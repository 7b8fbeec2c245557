// Stand-in for RxBilling's BillingException (com.gen.rxbilling), which can't be had here.
package com.gen.rxbilling.exception

import com.android.billingclient.api.BillingClient

/** A billing call that the store refused, by its response code. */
sealed class BillingException(val code: Int, message: String) : RuntimeException(message) {
    class BillingUnavailableException(code: Int = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) :
        BillingException(code, "Billing is not available")

    class FeatureNotSupportedException(code: Int = BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) :
        BillingException(code, "Feature not supported")

    class ServiceUnavailableException(code: Int = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) :
        BillingException(code, "Billing service unavailable")
}

/*
 * Checks the Stripe setup after login. Payment methods load as an empty list, and the customer
 * session holds an id starting with cus_. fetchCustomerId returns a value containing _secret_. The
 * default payment method starts absent and then reads back as the card that was set.
 */
package com.dravafen.igglo.api

import app.extensions.RestClient
import app.stripe.CustomerSessionManager
import app.stripe.StripeManager
import com.dravafen.igglo.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StripeTest {
    @Test
    fun customerKeySetupIntentAndDefaultMethod() {
        Session.start()
        Session.signUp()
        // Login starts the customer session, whose key comes from the server through IggloEphemeralKeyProvider.
        StripeManager.retrievePaymentMethods()
        // The methods subject is read with take(1) on each poll until it has emitted, and that
        // value must be the empty list.
        assertEquals(emptyList<Any>(), Session.until({ StripeManager.getMethodsSubject().take(1).test().values().firstOrNull() }) { it != null })
        assertTrue(CustomerSessionManager.getSession().customerId!!.startsWith("cus_"))
        assertTrue(StripeManager.fetchCustomerId().blockingGet().contains("_secret_"))

        assertFalse(RestClient.apiClient.getDefaultPaymentMethod().blockingGet().isPresent())
        StripeManager.setDefaultPaymentMethod("pm_card_visa").blockingAwait()
        assertEquals("pm_card_visa", RestClient.apiClient.getDefaultPaymentMethod().blockingGet().get())
    }
}

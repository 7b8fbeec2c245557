/*
 * Wraps Stripe's CustomerSession singleton. startSession initializes it with
 * IggloEphemeralKeyProvider before getSession is used, and endSession clears it.
 */
package app.stripe

import android.content.Context
import com.stripe.android.CustomerSession

object CustomerSessionManager {

    fun startSession(context: Context) {
        CustomerSession.initCustomerSession(context, IggloEphemeralKeyProvider())
    }

    fun endSession() {
        CustomerSession.endCustomerSession()
    }

    fun getSession(): CustomerSession = CustomerSession.getInstance()

}

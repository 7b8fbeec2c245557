package app.stripe

import android.os.Looper
import app.extensions.RestClient
import com.dravafen.igglo.internals.stripe.IggloStripeError
import com.dravafen.igglo.internals.stripe.NotMainThreadError
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import com.stripe.android.CustomerSession
import com.stripe.android.StripeError
import com.stripe.android.model.PaymentMethod
import me.a0_2
import me.b_2
import me.s_2
import of.a_2

object StripeManager : CustomerSession.PaymentMethodsRetrievalListener {

    private val methodsSubject = a_2.M0<List<PaymentMethod>>()

    fun observeMethods(): s_2<Optional<PaymentMethod>> {
        val customerObs: s_2<String> = RestClient.getApiClient().getCustomerOptional()
            .C { optional -> valueOrEmpty(optional) }
            .P()
        return s_2.u(methodsSubject, customerObs) { methods: List<PaymentMethod>, selectedMethodId: String -> methods to selectedMethodId }
            .i0 { pair -> selectMethod(pair) }
            .F()
    }

    private fun selectMethod(pair: Pair<List<PaymentMethod>, String?>): Optional<PaymentMethod> {
        val methods = pair.first
        val selectedMethodId = pair.second
        // Empty Optional when no method id equals the selected id. The first match wins if ids
        // repeat.
        val selectedMethod = methods.find { it.id == selectedMethodId }
        return Optional.ofNullable(selectedMethod)
    }

    fun getMethodsSubject(): s_2<List<PaymentMethod>> = methodsSubject

    fun fetchCustomerId(): a0_2<String> = RestClient.getApiClient().getCustomerId()

    /**
     * Gives the pairing a non-null string when the backend reports no customer method.
     */
    private fun valueOrEmpty(optional: Optional<String>): String = optional.orElse("")

    fun retrievePaymentMethods() {
        // Throws NotMainThreadError off the main thread. Results come back through
        // onPaymentMethodsRetrieved or onError.
        checkMainThread()
        val customerSession = CustomerSessionManager.getSession()
        // Only card methods are requested, and this object receives the callback.
        customerSession.getPaymentMethods(PaymentMethod.Type.Card, this)
    }

    fun deletePaymentMethod(id: String): b_2 {
        return RestClient.getApiClient().deletePaymentMethod(id).A()
    }

    private fun checkMainThread()  {
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            throw NotMainThreadError()
        }
    }

    override fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>) = methodsSubject.g(paymentMethods)

    /**
     * Errors are only logged. Nothing is pushed to methodsSubject, so it emits no new list.
     */
    override fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?) {
        val error = IggloStripeError(errorCode, errorMessage, stripeError)
        LogUtil.errorWithThrowable("StripeManager", "Error occurred while fetching Stripe data", error)
    }

}

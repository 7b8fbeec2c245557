/*
 * Keeps the customer's card payment methods from Stripe and pairs them with the default method id
 * from the app's API. retrievePaymentMethods must be called on the main thread and asks the
 * CustomerSession for cards. Results arrive through the listener callbacks and are pushed into a
 * BehaviorSubject, which observeMethods combines with the default id to emit the selected method.
 * Errors are only logged, so subscribers receive no new value and no error.
 */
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
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject

object StripeManager : CustomerSession.PaymentMethodsRetrievalListener {

    private val methodsSubject = BehaviorSubject.create<List<PaymentMethod>>()

    fun observeMethods(): Observable<Optional<PaymentMethod>> {
        val customerObs: Observable<String> = RestClient.apiClient.getDefaultPaymentMethod()
            .map { optional -> valueOrEmpty(optional) }
            .toObservable()
        // combineLatest emits only after the subject holds a list and the default id has arrived.
        // The id Single emits once, so later emissions come only from new method lists.
        return Observable.combineLatest(methodsSubject, customerObs, BiFunction { methods: List<PaymentMethod>, selectedMethodId: String -> methods to selectedMethodId })
            .map { pair -> selectMethod(pair) }
            .distinctUntilChanged()
    }

    private fun selectMethod(pair: Pair<List<PaymentMethod>, String?>): Optional<PaymentMethod> {
        val methods = pair.first
        val selectedMethodId = pair.second
        // An id that matches no method gives an empty Optional.
        val selectedMethod = methods.find { it.id == selectedMethodId }
        return Optional.ofNullable(selectedMethod)
    }

    fun getMethodsSubject(): Observable<List<PaymentMethod>> = methodsSubject

    fun fetchCustomerId(): Single<String> = RestClient.apiClient.getSetupIntent()

    private fun valueOrEmpty(optional: Optional<String>): String = optional.orElse("")

    fun retrievePaymentMethods() {
        checkMainThread()
        val customerSession = CustomerSessionManager.getSession()
        customerSession.getPaymentMethods(PaymentMethod.Type.Card, this)
    }

    fun setDefaultPaymentMethod(id: String): Completable {
        return RestClient.apiClient.setDefaultPaymentMethod(id).ignoreElement()
    }

    private fun checkMainThread()  {
        // Compares threads rather than loopers; any other thread throws NotMainThreadError before
        // the session is touched.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            throw NotMainThreadError()
        }
    }

    override fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>) = methodsSubject.onNext(paymentMethods)

    override fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?) {
        val error = IggloStripeError(errorCode, errorMessage, stripeError)
        LogUtil.errorWithThrowable("StripeManager", "Error occurred while fetching Stripe data", error)
    }

}

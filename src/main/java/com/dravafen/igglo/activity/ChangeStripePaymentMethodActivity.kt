/*
 * Lets the user pick a Stripe payment method, confirm it with a SetupIntent and then make it the
 * customer's default. In onCreate the PaymentSession and Stripe client are built, and a
 * subscription to StripeManager.observeMethods shows the initial method and unlocks the select
 * button. A selection made in the PaymentSession screen comes back through onActivityResult, then
 * handlePaymentData, then onPaymentSessionDataChanged, and lands in setPaymentMethod. The confirm
 * button fetches the customer id and calls confirmSetupIntent. That result also returns through
 * onActivityResult, and on success setDefaultPaymentMethod runs and then closes the activity. The
 * paymentMethod field is the selection these paths share.
 */
package com.dravafen.igglo.activity

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.util.getThemeColor
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.StripePaymentMethodView
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentSession
import com.stripe.android.PaymentSessionConfig
import com.stripe.android.PaymentSessionData
import com.stripe.android.SetupIntentResult
import com.stripe.android.Stripe
import com.stripe.android.StripeIntentResult
import com.stripe.android.model.ConfirmSetupIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.view.BillingAddressFields
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.extensions.fromHtml
import app.extensions.getOrNull
import io.reactivex.android.schedulers.AndroidSchedulers
import app.stripe.StripeManager

class ChangeStripePaymentMethodActivity : BaseActivity(), PaymentSession.PaymentSessionListener {

    /**
     * Holds the current selection. It stays null until the initial method or a session selection
     * arrives, and confirmPaymentMethod does nothing while it is null.
     */
    private var paymentMethod: PaymentMethod? = null
    private val logTag = ChangeStripePaymentMethodActivity::class.java.simpleName
    /**
     * Both lateinit fields are assigned in onCreate, and onActivityResult reads both of them.
     */
    private lateinit var paymentSession: PaymentSession
    private lateinit var stripe: Stripe
    private var notificationPopupsEnabled: Boolean = false
    private var flowName: String = "Deposit"
    private var flowTitle: String = "Change stripe source"

    override fun onCommunicatingStateChanged(isCommunicating: Boolean) {}

    override fun getScreenCategory(): String {
        return flowName
    }

    override fun getScreenName(): String {
        return flowTitle
    }

    override fun isNotificationPopupsEnabled(): Boolean {
        return notificationPopupsEnabled
    }

    override fun getTag(): String {
        return logTag
    }

    /**
     * This is the PaymentSessionListener error callback, and it only logs. The UI is left as it
     * is, so the select button may stay disabled.
     */
    override fun onError(httpCode: Int, errorMessage: String) {
        LogUtil.error(getTag(),
                "Stripe error occurred:\n"
                        + "    * httpCode: $httpCode\n"
                        + "    * errorMessage: $errorMessage")
    }

    /**
     * PaymentSession calls this after handlePaymentData has processed a selection. A null method
     * clears both the field and the view.
     */
    override fun onPaymentSessionDataChanged(data: PaymentSessionData) {
        LogUtil.debug(getTag(),
                "isPaymentReadyToCharge: ${data.isPaymentReadyToCharge}, selectedPaymentMethodId: ${data.paymentMethod?.id}")
        setPaymentMethod(data.paymentMethod)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // If `Stripe.onSetupResult()` returns true, the result is consumed by the Stripe object
        // and further processing is not necessary
        val activity = this
        val result: Boolean = stripe.onSetupResult(requestCode, intent, object :
                ApiResultCallback<SetupIntentResult> {
            override fun onSuccess(result: SetupIntentResult) {
                // Hides the progress that confirmPaymentMethod showed. This happens for every
                // outcome before the switch runs.
                findViewById<ButtonWithProgressBar>(R.id.usersettingsButton_innerButtonProgressbar)
                        .showProgress = false

                when (result.outcome) {
                    StripeIntentResult.Outcome.UNKNOWN -> {
                        Toast.makeText(
                                activity,
                                R.string.payment_method_validation_unknown_reason,
                                Toast.LENGTH_LONG
                        )
                                .show()
                    }
                    StripeIntentResult.Outcome.SUCCEEDED -> {
                        // Only a succeeded SetupIntent goes on to the default-method call. The
                        // other outcomes just show a toast and keep the activity open.
                        setDefaultPaymentMethod(
                                result.intent.paymentMethodId ?: ""
                        )
                    }
                    StripeIntentResult.Outcome.FAILED -> {
                        Toast.makeText(
                                activity,
                                R.string.payment_method_validation_failed,
                                Toast.LENGTH_LONG
                        )
                                .show()
                    }
                    StripeIntentResult.Outcome.TIMEDOUT -> {
                        Toast.makeText(
                                activity,
                                R.string.payment_method_validation_timeout,
                                Toast.LENGTH_LONG
                        )
                                .show()
                    }
                }
            }

            override fun onError(e: Exception) {
                LogUtil.errorWithThrowable(
                        getTag(),
                        "Failed to confirm SetupIntent:",
                        e)
                // A confirmation error also clears the progress indicator, through
                // showConfirmFailure.
                showConfirmFailure()
            }
        })

        if (result) {
            return
        }

        // Re-enables the select button that presentPaymentSelection disabled. This runs only for
        // results that Stripe did not consume.
        findViewById<Button>(R.id.usersettingsButton_selectPaymentMethodButton).let {
            it.isEnabled = true
        }

        // If `Stripe.onSetupResult()` returns false, the request was unrelated to the Stripe object
        // and should be processed by another handler.
        paymentSession.handlePaymentData(requestCode, resultCode, intent ?: Intent())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The light status bar flag exists only from API 23 (M), so older devices keep the default
        // status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val builder = PaymentSessionConfig.Builder()
                .setShippingMethodsRequired(false)
                .setShippingInfoRequired(false)
                .setBillingAddressFields(BillingAddressFields.PostalCode)

        // init(this) registers this activity as the session listener, so
        // onPaymentSessionDataChanged and onError are delivered here.
        this.paymentSession = PaymentSession(
                this,
                builder.build()
        )
        paymentSession.init(this)

        this.stripe = Stripe(this, PaymentConfiguration.getInstance(this).publishableKey)

        setContentView(R.layout.activity_change_stripe_payment_method)

        findViewById<Button>(R.id.usersettingsButton_selectPaymentMethodButton).let {
            // The select button stays disabled until observeMethods emits, and
            // handleInitialDefaultSource then enables it. If the stream errors, only a log is
            // written and the button stays disabled. The subscription is disposed at ON_DESTROY.
            it.isEnabled = false

            StripeManager.observeMethods()
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(
                            { handleInitialDefaultSource(this, it) },
                            { logDefaultSourceError(this, it) }
                    )

            it.setOnClickListener {
                // The lambda's `this` refers to the activity, and `it` is the clicked view.
                presentPaymentSelection(this, it)
            }
        }

        findViewById<ButtonWithProgressBar>(R.id.usersettingsButton_innerButtonProgressbar).let {
            // Confirming uses whatever paymentMethod holds at the moment of the click.
            it.setOnClickListener {confirmPaymentMethod(it)}
        }

        findViewById<TextView>(R.id.paymentDefaultMethod_disclaimer).let {
            // Renders the disclaimer from HTML. LinkMovementMethod makes its links clickable,
            // shown in the theme's link colour.
            it.setText(fromHtml(getString(R.string.stripe_card_usage_disclaimer)))
            it.movementMethod = LinkMovementMethod.getInstance()
            it.setLinkTextColor(getThemeColor(R.color.watermelon_darker))
        }

    }

    override fun onResume() {
        super.onResume()
        // A fresh retrieval is requested on each resume, including the first one, which comes
        // after onCreate.
        StripeManager.retrievePaymentMethods()
    }

    private fun logDefaultSourceError(
            activity: ChangeStripePaymentMethodActivity,
            error: Throwable) {

        LogUtil.errorWithThrowable(activity.getTag(), "Failed to resolve initial default source.", error)
    }

    private fun handleInitialDefaultSource(
            activity: ChangeStripePaymentMethodActivity,
            initialSource: Optional<PaymentMethod>) {

        // An empty Optional becomes null, which clears the shown method. The button is enabled
        // either way.
        activity.setPaymentMethod(initialSource.getOrNull())

        activity.findViewById<Button>(R.id.usersettingsButton_selectPaymentMethodButton).isEnabled = true
    }

    private fun presentPaymentSelection(
            activity: ChangeStripePaymentMethodActivity,
            view: View) {
        // Disable the selection button until we hear back from the user
        activity
                .findViewById<Button>(R.id.usersettingsButton_selectPaymentMethodButton)
                .isEnabled = false

        // The current id is passed so the selection screen can mark it. It is null when nothing is
        // selected yet.
        activity.paymentSession.presentPaymentMethodSelection(paymentMethod?.id)
    }

    private fun confirmPaymentMethod(
            view: View) {
        // Nothing is confirmed until a payment method with a non-null id is selected.
        val methodId = paymentMethod?.id ?: return
        // The progress shown here is cleared either in the onSetupResult callback or by
        // showConfirmFailure.
        findViewById<ButtonWithProgressBar>(R.id.usersettingsButton_innerButtonProgressbar).showProgress = true

        StripeManager
                .fetchCustomerId()
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // Combines the method id captured at click time with the customer id that
                    // fetchCustomerId emits. confirmSetupIntent then starts Stripe's flow, and its
                    // result returns in onActivityResult.
                    ConfirmSetupIntentParams.create(methodId, it)
                }
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                        { stripe.confirmSetupIntent(this, it) },
                        { logConfirmError(this, it) }
                )

    }

    /**
     * Handles failures from fetchCustomerId or from building the params. The same UI reset is used
     * as for a confirmation error.
     */
    private fun logConfirmError(activity: ChangeStripePaymentMethodActivity, throwable: Throwable) {
            LogUtil.errorWithThrowable(activity.getTag(),"Could not confirm payment options.", throwable)
            activity.showConfirmFailure()
    }

    /**
     * Clears the progress indicator and tells the user that the method could not be confirmed.
     */
    private fun showConfirmFailure() {
        findViewById<ButtonWithProgressBar>(R.id.usersettingsButton_innerButtonProgressbar)
                .showProgress = false
        Toast.makeText(
                this,
                R.string.payment_method_validation_unknown_reason,
                Toast.LENGTH_LONG
        )
                .show()
    }

    /**
     * When the default is set the activity finishes. On failure the user sees a toast and stays on
     * this screen, with the progress already hidden.
     */
    private fun setDefaultPaymentMethod(paymentMethodId: String) {
        StripeManager
                .setDefaultPaymentMethod (paymentMethodId)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                        { finishActivity(this) },
                        { showSetDefaultError(this, paymentMethodId, it) }
                )
    }

    private fun showSetDefaultError(activity: ChangeStripePaymentMethodActivity, paymentMethodId: String, ex:Throwable) {
        LogUtil.errorWithThrowable(activity.getTag(),"Failed to set $paymentMethodId as the users default payment method!", ex)
        Toast.makeText(
                activity,
                R.string.payment_method_set_as_default,
                Toast.LENGTH_LONG)
                .show()
    }

    private fun finishActivity(activity: ChangeStripePaymentMethodActivity) {
        activity.finish()
    }


    /**
     * Updates the field and the StripePaymentMethodView together, so what is confirmed always
     * matches what is displayed.
     */
    private fun setPaymentMethod(
            paymentMethod: PaymentMethod?) {

        this.paymentMethod = paymentMethod

        findViewById<StripePaymentMethodView>(R.id.usersettingsStripePaymentmethod_updateStripePaymentMethod)
                .setPaymentMethod(paymentMethod)
    }
}

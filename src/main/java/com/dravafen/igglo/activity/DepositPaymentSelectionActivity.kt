/*
 * Lets the user pick a deposit level, a billing interval and a payment method, then confirms a
 * Stripe SetupIntent for that method before opening the summary screen. onCreate builds a
 * PaymentSession and a Stripe client, then subscribes to DepositManager's price stream and
 * StripeManager's payment methods. The loading spinner stays up until both of these have emitted.
 * New prices rebuild the three level rows through refreshLevels. Payment methods from
 * StripeManager or from the PaymentSession both go through setSelectedPaymentMethod and switch
 * which buttons are enabled. Confirming stores the choice in DepositManager.editSubject and
 * confirms the SetupIntent, and onActivityResult routes the outcome, the picker's result and the
 * summary screen's result.
 */
package com.dravafen.igglo.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.model.DepositBillingInterval
import com.dravafen.igglo.model.DepositLevel
import com.dravafen.igglo.model.DepositPrice
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import com.dravafen.igglo.util.getThemeColor
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.IggloSpinner
import com.dravafen.igglo.view.StripePaymentMethodView
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentSession
import com.stripe.android.PaymentSessionConfig
import com.stripe.android.PaymentSessionData
import com.stripe.android.SetupIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmSetupIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.view.BillingAddressFields
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.deposit.level.DepositLevelAdapter
import app.deposit.level.DepositLevelItem
import app.extensions.fromHtml
import app.extensions.getOrNull
import app.extensions.isWholeNumber
import java.text.MessageFormat
import java.text.NumberFormat
import java.util.Currency
import io.reactivex.Observable
import app.stripe.StripeManager
import io.reactivex.android.schedulers.AndroidSchedulers

class DepositPaymentSelectionActivity : BaseActivity(), PaymentSession.PaymentSessionListener {
    private object Requests {
        /**
         * Request code for the summary screen; onActivityResult finishes this activity with the
         * summary's result code when a non-cancelled result comes back under it.
         */
        const val PAYMENT_SESSION = 123
    }

    private val logTag: String
        get() = "DepositPaymentSelectionActivity"

    /**
     * Built and initialised in onCreate before the DepositManager check; onActivityResult hands it
     * results only after the SetupIntent check has declined them.
     */
    private lateinit var paymentSession: PaymentSession
    /**
     * Confirms the SetupIntent and recognises that flow's result in onActivityResult through
     * onSetupResult.
     */
    private lateinit var stripe: Stripe

    /**
     * Written only by setSelectedPaymentMethod; confirmDeposit needs it and its id to be non-null,
     * and the confirm button is enabled only while it is non-null.
     */
    private var selectedPaymentMethod: PaymentMethod? = null

    /**
     * A default DepositPrice until the first emission; refreshLevels reads its currency and
     * recurring_fees, onPriceLoaded its setup_fee.
     */
    private var price: DepositPrice = DepositPrice()

    /**
     * Chooses which recurring_fees table refreshLevels reads; changed only through
     * setBillingInterval and saved into editSubject on confirm.
     */
    private var billingInterval = DepositBillingInterval.MONTHLY

    private val levelAdapter = DepositLevelAdapter()

    /**
     * Returned by isNotificationPopupsEnabled; nothing in this class assigns it after
     * initialisation.
     */
    private var notificationPopupsEnabled = false

    override fun getScreenName(): String {
        return "Level and payment details"
    }

    override fun getScreenCategory(): String {
        return "Deposit"
    }

    override fun getTag(): String {
        return logTag
    }

    override fun onCommunicatingStateChanged(communicating: Boolean) {
    }

    override fun isNotificationPopupsEnabled(): Boolean {
        return notificationPopupsEnabled
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The light status bar flag exists only from API 23, so on older devices neither the white
        // colour nor the dark icons are applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * The Stripe objects are set up before the DepositManager check, and the layout after it. All
     * three subscriptions are disposed at ON_DESTROY. The combineLatest one takes only its first
     * element, so showContent runs once, and an error there cancels the screen. Errors in the
     * price and method streams are only logged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        paymentSession = PaymentSession(
            this,
            PaymentSessionConfig.Builder()
                .setShippingMethodsRequired(false)
                .setShippingInfoRequired(false)
                .setBillingAddressFields(BillingAddressFields.PostalCode)
                .build()
        )
        // init registers this activity as the PaymentSessionListener, so
        // onPaymentSessionDataChanged and onError can be called from here on.
        paymentSession.init(this)

        stripe = Stripe(this, PaymentConfiguration.getInstance(this).publishableKey)

        // The check comes before setContentView and before any subscription, so a screen without
        // deposit data finishes without touching views; the return is needed because finish() does
        // not end onCreate.
        if (!DepositManager.isInitialized()) {
            // Deposit data not available
            finish()
            return
        }


        // Configure view
        setContentView(R.layout.activity_deposit_payment_selection)

        // Takes editSubject's current value; when there is no value or no lease_start_time, null
        // is passed as the first MessageFormat argument.
        findCachedView<TextView>(R.id.deposit_payment_selection_subtitle).text =
            MessageFormat(getString(R.string.deposit_payment_selection_start_date)).format(
                arrayOf(DepositManager.editSubject.value?.lease_start_time?.time)
            )

        // Configure recycler view
        findCachedView<RecyclerView>(R.id.level_list).adapter = levelAdapter

        // Show content once payment methods and price are available
        Observable.combineLatest(
            StripeManager.getMethodsSubject(),
            DepositManager.priceStream.map { true },
            CombineLatestFunction()
        )
            .firstElement()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(
                { showContent(true) },
                { logCustomerAndPriceError(it) }
            )

        // Observe prices
        DepositManager.priceStream
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(
                ::onPriceLoaded,
                { logPricesError(it) }
            )

        // Observe customer
        StripeManager.observeMethods()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe(
                { onCustomerLoaded(it) },
                { logCustomerError(it) }
            )

        // The change and add buttons both open the same PaymentSession picker, passing the
        // currently selected method id.
        findCachedView<Button>(R.id.view_deposit_payment_selection_change).setOnClickListener(::onChangeSourceClicked)
        findCachedView<Button>(R.id.add_source_button).setOnClickListener(::onAddSourceClicked)
        findCachedView<ButtonWithProgressBar>(R.id.confirm_button).setOnClickListener(::confirmDeposit)
        findCachedView<ImageButton>(R.id.deposit_config_close).setOnClickListener(::onCloseClicked)
        // Both radio buttons share one handler, which dispatches on the clicked view's id.
        findCachedView<RadioButton>(R.id.billing_interval_option_monthly).setOnClickListener(::onBillingIntervalSelected)
        findCachedView<RadioButton>(R.id.billing_interval_option_yearly).setOnClickListener(::onBillingIntervalSelected)

        // LinkMovementMethod makes the links in the HTML disclaimer tappable; without it they
        // would be plain coloured text.
        findCachedView<TextView>(R.id.disclaimer).apply {
            text = fromHtml(getString(R.string.stripe_card_usage_disclaimer))
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(this@DepositPaymentSelectionActivity.getThemeColor(R.color.watermelon_darker))
        }
    }

    /**
     * Clicks from any other view id fall through and change nothing.
     */
    private fun onBillingIntervalSelected(view: View) {
        when (view.id) {
            R.id.billing_interval_option_monthly -> setBillingInterval(DepositBillingInterval.MONTHLY)
            R.id.billing_interval_option_yearly -> setBillingInterval(DepositBillingInterval.YEARLY)
        }
    }

    override fun onResume() {
        super.onResume()

        // Asks for payment methods on every resume, including the first one; the results arrive
        // through the observeMethods subscription made in onCreate.
        StripeManager.retrievePaymentMethods()
    }

    private fun onCloseClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // RESULT_CANCELED tells the caller nothing was set up.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun setBillingInterval(interval: DepositBillingInterval) {
        // Clicking the interval that is already checked returns early, so the list is not rebuilt.
        if (billingInterval == interval) return

        billingInterval = interval
        // Passes false so selectPosition is not called; only a new price resets the selection to
        // the default row.
        refreshLevels(false)
    }

    /**
     * Runs once per distinct price. The string's first MessageFormat argument must be a number
     * format, because the cast to NumberFormat would otherwise throw ClassCastException.
     */
    private fun onPriceLoaded(price: DepositPrice) {
        // Set price and refresh levels
        this.price = price
        refreshLevels(true)

        // Set setup fee
        MessageFormat(getString(R.string.view_deposit_price_setup_fee))
            .apply {
                (formatsByArgumentIndex[0] as NumberFormat)
                    .let { format ->
                        format.currency = Currency.getInstance(price.currency)
                        // Fraction digits are 0 when isWholeNumber holds for the setup fee and 2
                        // otherwise; the currency comes from the same price.
                        format.minimumFractionDigits = if (price.setup_fee.isWholeNumber) 0 else 2
                    }
            }
            .let { format ->
                findCachedView<TextView>(R.id.setup_fee).text = format.format(arrayOf(price.setup_fee))
            }
    }

    /**
     * Builds one item per level with a 1-based position, so ONE_MONTH is 1 and THREE_MONTHS is 3.
     * If the price has no fee for the current interval or level, 0.0 is used. For example, with
     * YEARLY selected but only MONTHLY fees loaded, all three rows get 0.0.
     */
    private fun refreshLevels(selectDefault: Boolean) {
        val currency = Currency.getInstance(price.currency)
        val levels = arrayOf(DepositLevel.ONE_MONTH, DepositLevel.TWO_MONTHS, DepositLevel.THREE_MONTHS)

        levels.asIterable()
            .mapIndexed { index, level ->
                DepositLevelItem(
                    billingInterval,
                    level,
                    index + 1,
                    price.recurring_fees[billingInterval]?.get(level) ?: 0.0,
                    currency
                )
            }
            .let { items -> levelAdapter.updateItems(items) }

        if (selectDefault) {
            // Position 1 is the second row, TWO_MONTHS, because the levels are always built in
            // ONE_MONTH, TWO_MONTHS, THREE_MONTHS order.
            levelAdapter.selectPosition(1)
        }
    }

    /**
     * Disabling the button blocks repeated taps while the picker is open; onActivityResult enables
     * it again for any result that the SetupIntent flow does not claim.
     */
    private fun onChangeSourceClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        findCachedView<Button>(R.id.view_deposit_payment_selection_change).isEnabled = false
        paymentSession.presentPaymentMethodSelection(selectedPaymentMethod?.id)
    }

    /**
     * Same as the change button, including the re-enabling in onActivityResult.
     */
    private fun onAddSourceClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        findCachedView<Button>(R.id.add_source_button).isEnabled = false
        paymentSession.presentPaymentMethodSelection(selectedPaymentMethod?.id)
    }

    /**
     * value!! needs editSubject to hold a value, and selectedPaymentMethod!!.id!! needs a selected
     * method with an id; the confirm button's enabled state follows the second condition. With no
     * selected row, the level falls back to ONE_MONTH. The customer id from fetchCustomerId is
     * passed as the second argument to buildConfirmParams on the main thread.
     */
    private fun confirmDeposit(@Suppress("UNUSED_PARAMETER") view: View) {
        // The progress bar is cleared in the SetupIntent callbacks, or when a failure happens
        // before confirmation, such as in fetchCustomerId.
        findCachedView<ButtonWithProgressBar>(R.id.confirm_button).showProgress = true

        // Save the deposit package the user chose
        DepositManager.editSubject
            .apply {
                // The chosen level and interval are written before any network call, so they are
                // saved even if confirmation later fails.
                onNext(
                    value!!.copy(
                        level = levelAdapter.getSelectedItem()?.level ?: DepositLevel.ONE_MONTH,
                        billing_interval = billingInterval
                    )
                )
            }

        // Confirm a SetupIntent for the selected payment method
        selectedPaymentMethod!!.id!!.let { methodId ->
            StripeManager
                .fetchCustomerId()
                .observeOn(AndroidSchedulers.mainThread())
                .map { customerId -> buildConfirmParams(methodId, customerId) }
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                    ::confirmSetupIntent,
                    { logConfirmSetupError(it) }
                )
        }
    }

    /**
     * The Stripe client may open its own authentication screen; the result comes back through
     * onActivityResult, where onSetupResult picks it up.
     */
    private fun confirmSetupIntent(params: ConfirmSetupIntentParams) {
        stripe.confirmSetupIntent(this, params)
    }

    /**
     * Both sources of payment methods go through here, so the field and the displayed method
     * always change together.
     */
    private fun setSelectedPaymentMethod(method: PaymentMethod?) {
        findCachedView<StripePaymentMethodView>(R.id.deposit_payment_display).let { view ->
            selectedPaymentMethod = method
            view.setPaymentMethod(method)
        }
    }

    /**
     * The order matters. The SetupIntent result is checked first and returns before the buttons
     * are touched. Otherwise both source buttons are enabled again, the PaymentSession gets the
     * result next, and the summary's request code is handled last. Null data is replaced by an
     * empty Intent because handlePaymentData takes a non-null one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check SetupIntentResult
        if (stripe.onSetupResult(
                requestCode, data, object : ApiResultCallback<SetupIntentResult> {
                    override fun onSuccess(setupIntentResult: SetupIntentResult) {
                        // The progress set in confirmDeposit is cleared for every outcome before
                        // branching.
                        findCachedView<ButtonWithProgressBar>(R.id.confirm_button).showProgress = false

                        // 0: unknown, 1: succeeded, 2: failed, 4: timed out
                        when (setupIntentResult.outcome) {
                            // Only a successful outcome moves on: the confirmed method's id is
                            // sent to become the default, and a null id is passed as an empty
                            // string.
                            1 -> requestSetDefaultPaymentMethod(
                                setupIntentResult.intent.paymentMethodId ?: ""
                            )
                            2 -> {
                                Toast.makeText(
                                    this@DepositPaymentSelectionActivity,
                                    R.string.payment_method_validation_failed,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            4 -> {
                                Toast.makeText(
                                    this@DepositPaymentSelectionActivity,
                                    R.string.payment_method_validation_timeout,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            // An outcome value not listed here shows no message, so only the
                            // progress is cleared.
                            0 -> {
                                Toast.makeText(
                                    this@DepositPaymentSelectionActivity,
                                    R.string.payment_method_validation_unknown_reason,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }

                    // Takes the library's error path: it logs the error, clears the progress and
                    // shows the same toast as outcome 0.
                    override fun onError(e: Exception) {
                        LogUtil.errorWithThrowable(getTag(), "Failed to confirm SetupIntent:", e)
                        findCachedView<ButtonWithProgressBar>(R.id.confirm_button).showProgress = false
                        Toast.makeText(
                            this@DepositPaymentSelectionActivity,
                            R.string.payment_method_validation_unknown_reason,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                })
        ) {
            // A true result from onSetupResult means the callback above handled the request, so
            // nothing below runs.
            return
        }

        // Re-enables the buttons that the change and add handlers disabled before opening the
        // picker.
        findCachedView<Button>(R.id.view_deposit_payment_selection_change).isEnabled = true
        findCachedView<Button>(R.id.add_source_button).isEnabled = true

        // When handlePaymentData claims the result, the picked method arrives through
        // onPaymentSessionDataChanged.
        if (paymentSession.handlePaymentData(requestCode, resultCode, data ?: Intent())) {
            return
        }

        // Only a non-cancelled summary result is passed on; cancelling the summary leaves the user
        // on this screen to change their choices.
        if (requestCode == Requests.PAYMENT_SESSION) {
            if (resultCode != Activity.RESULT_CANCELED) {
                setResult(resultCode)
                finishAfterTransition()
            }
        }
    }

    /**
     * Called by the PaymentSession after a method is picked; the visibility and enabled states
     * follow the same rules as onCustomerLoaded, except for the change button.
     */
    override fun onPaymentSessionDataChanged(data: PaymentSessionData) {
        LogUtil.debug(
            getTag(), "isPaymentReadyToCharge: ${data.isPaymentReadyToCharge}"
                    + ", selectedPaymentMethodId: ${data.paymentMethod?.id}"
        )

        setSelectedPaymentMethod(data.paymentMethod)

        // Reads the field that setSelectedPaymentMethod has just written, so it matches
        // data.paymentMethod.
        if (selectedPaymentMethod != null) {
            findCachedView<Group>(R.id.selected_source_group).setVisibleOrInvisible(true)
            findCachedView<Button>(R.id.add_source_button).setGone(true)
            findCachedView<ButtonWithProgressBar>(R.id.confirm_button).isEnabled = true
        } else {
            findCachedView<Group>(R.id.selected_source_group).setGone(true)
            findCachedView<Button>(R.id.add_source_button).setVisibleOrInvisible(true)
            findCachedView<ButtonWithProgressBar>(R.id.confirm_button).isEnabled = false
        }
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        // Only logged; the user sees no message for PaymentSession errors.
        LogUtil.error(getTag(), "Stripe error occurred:\n    * httpCode: $errorCode\n    * errorMessage: $errorMessage")
    }

    /**
     * Called once, from the first combined emission in onCreate; it hides the spinner and reveals
     * every form element.
     */
    private fun showContent(show: Boolean) {
        findCachedView<IggloSpinner>(R.id.pyörrytin).setGone(true)
        findCachedView<ButtonWithProgressBar>(R.id.confirm_button).setVisibleOrInvisible(true)
        findCachedView<TextView>(R.id.active_source_label).setVisibleOrInvisible(true)
        findCachedView<RecyclerView>(R.id.level_list).setVisibleOrInvisible(true)
        findCachedView<TextView>(R.id.level_label).setVisibleOrInvisible(true)
        findCachedView<TextView>(R.id.setup_fee).setVisibleOrInvisible(true)
        findCachedView<TextView>(R.id.billing_interval_label).setVisibleOrInvisible(true)
        findCachedView<RadioGroup>(R.id.billing_interval_group).setVisibleOrInvisible(true)
        findCachedView<TextView>(R.id.disclaimer).setVisibleOrInvisible(true)
    }

    /**
     * Filled lazily by findCachedView and never cleared, so each cached view lives as long as this
     * activity.
     */
    var viewCache: MutableMap<Int, View> = mutableMapOf()

    // Looks a view up by id once and keeps it for later calls
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(@IdRes id: Int): T {
        // Only a view that was found is cached, so an id missing from the layout is looked up
        // again on each call.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        // The cast is unchecked, so the caller's T must match the view's real class; otherwise the
        // error shows up where the result is used.
        return view as T
    }

    /**
     * Helpers are declared as extensions of the activity, which gives them access to its private
     * members such as findCachedView and selectedPaymentMethod.
     */
    companion object {
        /**
         * Runs StripeManager.setDefaultPaymentMethod for the confirmed method's id and opens the
         * summary screen only when that completes. A failure is logged and shown as a toast.
         */
        private fun DepositPaymentSelectionActivity.requestSetDefaultPaymentMethod(id: String) {
            StripeManager
                .setDefaultPaymentMethod(id)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(
                    { openSummaryScreen() },
                    { error -> logDefaultPaymentMethodError(id, error) }
                )
        }

        private fun DepositPaymentSelectionActivity.openSummaryScreen() {
            // Uses the PAYMENT_SESSION code, so the summary's result reaches the last branch of
            // onActivityResult after onSetupResult and handlePaymentData have declined it.
            startActivityForResult(
                Intent(this, DepositPaymentSummaryActivity::class.java),
                Requests.PAYMENT_SESSION
            )
        }

        private fun DepositPaymentSelectionActivity.logDefaultPaymentMethodError(id: String, error: Throwable) {
            LogUtil.errorWithThrowable(getTag(), "Failed to set $id as the users default payment method!", error)
            Toast.makeText(this, R.string.payment_method_set_as_default, Toast.LENGTH_LONG).show()
        }

        /**
         * confirmDeposit passes the customer id from fetchCustomerId as the second argument.
         */
        private fun buildConfirmParams(paymentMethodId: String, clientSecret: String): ConfirmSetupIntentParams {
            return ConfirmSetupIntentParams.create(paymentMethodId, clientSecret)
        }

        private fun DepositPaymentSelectionActivity.logCustomerError(error: Throwable) {
            LogUtil.error(getTag(), "Error observing customer ")
        }

        private fun DepositPaymentSelectionActivity.logCustomerAndPriceError(error: Throwable) {
            LogUtil.errorWithThrowable(getTag(), "Error observing customer and price", error)
            // Fires only if the first combined emission fails; the screen cannot show content, so
            // it closes as cancelled.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        private fun DepositPaymentSelectionActivity.logConfirmSetupError(error: Throwable) {
            LogUtil.errorWithThrowable(getTag(), "Could not confirm payment options.", error)
            // Clears the progress set in confirmDeposit, because the SetupIntent callbacks never
            // run on this path.
            findCachedView<ButtonWithProgressBar>(R.id.confirm_button).showProgress = false
            Toast.makeText(this, R.string.payment_method_validation_unknown_reason, Toast.LENGTH_LONG).show()
        }

        private fun DepositPaymentSelectionActivity.logPricesError(error: Throwable) {
            LogUtil.error(getTag(), "Error observing prices")
        }

        /**
         * An empty Optional clears the selection, hides the selected method's group, and shows and
         * enables the add button, while the change and confirm buttons are disabled.
         */
        private fun DepositPaymentSelectionActivity.onCustomerLoaded(customerResult: Optional<PaymentMethod>) {
            val customer = customerResult.getOrNull()

            // Set payment method to auto remove selection if not found
            setSelectedPaymentMethod(customer)

            // Update buttons
            val hasSelectedMethod = selectedPaymentMethod != null
            findCachedView<Button>(R.id.view_deposit_payment_selection_change).isEnabled = hasSelectedMethod
            findCachedView<ButtonWithProgressBar>(R.id.confirm_button).isEnabled = hasSelectedMethod
            findCachedView<Button>(R.id.add_source_button).let { view ->
                view.isEnabled = !hasSelectedMethod
                when {
                    hasSelectedMethod -> view.setGone(true)
                    else -> view.setVisibleOrInvisible(true)
                }
            }

            // Set payment source to visible if needed
            when {
                hasSelectedMethod -> findCachedView<Group>(R.id.selected_source_group).setVisibleOrInvisible(
                    true
                )
                else -> findCachedView<Group>(R.id.selected_source_group).setGone(true)
            }
        }
    }
}

/*
 * Runs a Google Play in-app purchase behind a full-screen screen and reports the outcome to the
 * caller as an activity result. On creation it connects billing through a lifecycle-bound
 * connection manager and starts listening for purchase updates. It then settles any purchased but
 * unacknowledged purchases left from earlier, and only when none are found does it show the
 * purchase dialog. That dialog supplies the SKU through onPurchase, and its primary button
 * launches the billing flow; the resulting update is validated with the server, consumed, and
 * turned into RESULT_SUCCESS. Every outcome sets a result code and ends in finishWithResult,
 * either directly or after an error dialog closes.
 */
package com.dravafen.igglo.activity

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import app.profile.edit.PurchaseCircleDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.ConsumeParams
import com.gen.rxbilling.client.PurchasesUpdate
import com.gen.rxbilling.client.RxBilling
import com.gen.rxbilling.client.RxBillingImpl
import com.gen.rxbilling.connection.BillingClientFactory
import com.gen.rxbilling.lifecycle.BillingConnectionManager
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.PurchaseAlreadyConfirmedException
import com.dravafen.igglo.internals.PurchaseReceipt
import com.dravafen.igglo.internals.PurchaseReceiptGoogle
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.setGone
import com.uber.autodispose.android.lifecycle.autoDispose
import app.extensions.AnalyticsTracker
import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import app.extensions.DeepLinkHelper
import app.extensions.sha256Hex
import app.extensions.withDefaultRetryObservable
import app.dialog.FullscreenDialog
import app.dialog.PurchaseErrorDialog
import app.dialog.PurchaseValidationFailedDialog
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_purchasing.*
import app.profile.showDialogFragment

/**
 * Receives FullscreenDialog callbacks that drive the purchase dialogs; every Rx subscription here
 * is disposed on ON_DESTROY.
 */
class PurchasingActivity : BaseActivity(), FullscreenDialog.Listener {

    companion object {

        const val RESULT_SUCCESS = Activity.RESULT_OK
        const val RESULT_CANCELLED = Activity.RESULT_CANCELED
        /**
         * RESULT_ERROR and RESULT_PENDING_RESOLVED are custom codes distinct from the platform OK
         * and CANCELED values, so a caller can tell an error apart from a resolved earlier
         * purchase.
         */
        const val RESULT_ERROR = 2
        const val RESULT_PENDING_RESOLVED = 3
    }

    private val logTag = "PurchasingActivity"
    /**
     * Assigned in onCreate, and every billing call goes through it, so no billing method can run
     * before onCreate.
     */
    private lateinit var rxBilling: RxBilling
    /**
     * Set to true while countInterruptedPurchases is subscribed and reset in doFinally.
     */
    private var purchaseInProgress = false
    /**
     * Set by the purchase dialog through onPurchase; confirmPurchase queries SKU details for this
     * value.
     */
    private var sku = ""

    override fun getTag() = logTag

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchasing)
        // The bar starts invisible and fades in from onResume after a delay.
        purchasing_activity_progress_bar.alpha = 0f

        val options = BillingClientFactory(applicationContext)
        rxBilling = RxBillingImpl(options)

        // The manager follows the activity lifecycle to connect and disconnect the billing client
        // that the calls below use.
        lifecycle.addObserver(BillingConnectionManager(rxBilling))

        // Subscribed before any flow is launched, so the update produced by confirmPurchase is
        // delivered here and handled on the main thread.
        rxBilling.observeUpdates()
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribe(
                { it -> onBillingUpdate(it) },
                { error -> onBillingUpdateError(error) }
            )

        // Leftover purchases are settled first; the start dialog appears only when this count is
        // zero.
        countInterruptedPurchases()
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribe(
                { count -> onInterruptedCount(count) },
                { error -> onInterruptedProcessError(error) }
            )
    }

    override fun onResume() {
        super.onResume()
        // The 500 ms start delay keeps the bar hidden when the screen resolves quickly.
        purchasing_activity_progress_bar.animate()
            .alpha(1f)
            .setStartDelay(500)
    }

    /**
     * Fetches owned in-app purchases, keeps those in state 1 that are not yet acknowledged, and
     * validates and consumes each one. Each success emits its SKU and finishes with
     * RESULT_PENDING_RESOLVED. count() then reports how many were processed, for example 0 when
     * nothing was left over. An error from any validation fails the whole Single.
     */
    private fun countInterruptedPurchases(): Single<Long> {
        return rxBilling.getPurchases(BillingClient.SkuType.INAPP)
            .flatMapObservable { Observable.fromIterable(it) }
            .filter { it.purchaseState == 1 && !it.isAcknowledged } // state 1 only, skipping flagged purchases
            .flatMapSingle { validatePurchase(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { purchaseInProgress = true }
            .doOnNext { handleInterruptedPurchase(it) }
            .doFinally { purchaseInProgress = false }
            .count()
    }

    private fun handleInterruptedPurchase(processedSku: String) {
        LogUtil.debug(getTag(), "handleInterruptedPurchases: Processed purchase $processedSku")
        handleInterruptedPurchaseCompletion()
    }

    private fun handleInterruptedPurchaseCompletion() {
        LogUtil.warning(getTag(), "handleInterruptedPurchaseCompletion")
        setResult(RESULT_PENDING_RESOLVED)
        finishWithResult()
    }

    /**
     * Success updates take the same validate-and-consume path as leftover purchases. If the filter
     * leaves nothing, the stream completes with no callback and the activity stays open.
     */
    private fun onBillingUpdate(billingUpdate: PurchasesUpdate) {
        LogUtil.info(getTag(), "Observed billing updates: $billingUpdate")
        when {
            billingUpdate is PurchasesUpdate.Success -> {
                Observable.fromIterable(billingUpdate.purchases)
                    .filter { it.purchaseState == 1 && !it.isAcknowledged } // state 1 only, skipping flagged purchases
                    .flatMapSingle { validatePurchase(it) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe(
                        { sku -> handlePurchaseSuccess(sku) },
                        { error -> onConsumeError(error) }
                    )
            }
            billingUpdate is PurchasesUpdate.Canceled -> handlePurchaseCancelled()
            billingUpdate is PurchasesUpdate.Failed -> handleUnknownError()
        }
    }

    private fun onBillingUpdateError(it: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "Error observing billing updates:", it)
        // A billing error gets its own dialog, which finishes on dismiss; anything else gets the
        // generic error dialog.
        if (it.isBillingError()) {
            showBillingNotAvailableError()
        } else {
            handleUnknownError()
        }
    }

    /**
     * Only logs, because the result and finish come from onBillingUpdate once the purchase update
     * arrives.
     */
    private fun onPurchaseCompleted() {
        LogUtil.info(getTag(), "Purchase completed")
    }

    /**
     * Handles errors from validating or consuming a new purchase. A ReceiptValidationError opens
     * the dialog that offers a retry or support.
     */
    private fun onConsumeError(error: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "Failed to consume purchase", error)
        if (error.isBillingError()) {
            showBillingNotAvailableError()
        } else if (error is ReceiptValidationError) {
            handleAuthorizationError()
        } else {
            handleUnknownError()
        }
    }

    /**
     * A nonzero count needs nothing here, because handleInterruptedPurchase has already finished
     * the activity.
     */
    private fun onInterruptedCount(count: Long?) {
        if (count == 0L) {
            showStartPurchaseDialog()
        }
    }

    /**
     * Maps errors like onConsumeError, except that other errors show a message saying the purchase
     * could not start.
     */
    private fun onInterruptedProcessError(error: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "handleInterruptedPurchases: Failed to process purchase", error)
        if (error.isBillingError()) {
            showBillingNotAvailableError()
        } else if (error is ReceiptValidationError) {
            handleAuthorizationError()
        } else {
            showUnableToStartPurchaseError()
        }
    }

    private fun showBillingNotAvailableError() {
        LogUtil.warning(getTag(), "showBillingNotAvailableError")
        purchasing_activity_progress_bar.setGone(true)
        setResult(RESULT_ERROR)
        // The result is set before the dialog, and dismissing the dialog by the button or by back
        // finishes the activity.
        AlertDialog.Builder(this)
            .setPositiveButton(R.string.generic_button_ok) { _, _ -> }
            .setOnDismissListener { finishWithResult() }
            .setTitle(R.string.generic_purchases_not_available_title)
            .setMessage(R.string.generic_purchases_not_available_text)
            .show()
    }

    private fun showStartPurchaseDialog() {
        LogUtil.debug(getTag(), "showStartPurchaseDialog")
        // The bar is hidden while the dialog shows and is restored in onDialogDismissed.
        PurchaseCircleDialog().showDialogFragment(supportFragmentManager)
        purchasing_activity_progress_bar.setGone(true)
    }

    private fun showUnableToStartPurchaseError() {
        LogUtil.warning(getTag(), "showUnableToStartPurchaseProcessError")
        purchasing_activity_progress_bar.setGone(true)
        setResult(RESULT_ERROR)
        AlertDialog.Builder(this)
            .setPositiveButton(R.string.generic_button_ok) { _, _ -> }
            .setOnDismissListener { finishWithResult() }
            .setTitle(R.string.unable_to_start_purchase_title)
            .setMessage(R.string.unable_to_start_purchase_text)
            .show()
    }

    /**
     * When the purchase dialog closes, the bar reappears while the billing flow runs, and closing
     * without a button press counts as a cancel. Button presses on the validation-failed dialog
     * are handled in onButtonClick, so only a dismissal without a press finishes here.
     */
    override fun onDialogDismissed(dialog: FullscreenDialog) {
        when (dialog) {
            is PurchaseCircleDialog -> {
                purchasing_activity_progress_bar.setGone(false)
                purchasing_activity_progress_bar.alpha = 0f
                purchasing_activity_progress_bar
                    .animate()
                    .alpha(1f)
                if (!dialog.isButtonPressed()) {
                    handlePurchaseCancelled()
                }
            }
            is PurchaseErrorDialog -> finishWithResult()
            is PurchaseValidationFailedDialog -> {
                if (!dialog.isButtonPressed()) {
                    finishWithResult()
                }
            }
        }
    }

    override fun onPurchase(sku: String) {
        this.sku = sku
    }

    /**
     * On the purchase dialog, the primary button launches the flow. On the validation-failed
     * dialog, primary retries leftover processing, secondary opens support and finishes, and any
     * other button just finishes.
     */
    override fun onButtonClick(dialog: FullscreenDialog, button: FullscreenDialog.ButtonType) {
        when {
            dialog is PurchaseCircleDialog && button === FullscreenDialog.ButtonType.PRIMARY_BUTTON -> {
                AnalyticsTracker.track("Confirm purchase circle clicked")
                // Completion only means the flow was launched; the purchase itself arrives through
                // observeUpdates.
                confirmPurchase()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe { onPurchaseCompleted() }
            }
            dialog is PurchaseValidationFailedDialog -> {
                when (button) {
                    FullscreenDialog.ButtonType.PRIMARY_BUTTON -> {
                        // The retry reprocesses owned unacknowledged purchases, which still
                        // includes the purchase whose validation failed, since it was never
                        // consumed.
                        countInterruptedPurchases()
                            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                            .subscribe(
                                { count -> onInterruptedCount(count) },
                                { error -> onInterruptedProcessError(error) }
                            )
                    }
                    FullscreenDialog.ButtonType.SECONDARY_BUTTON -> {
                        val uri = Uri.parse(getString(R.string.purchases_support_url))
                        DeepLinkHelper.openExternalUri(this, uri)
                        finishWithResult()
                    }
                    else -> finishWithResult()
                }
            }
        }
    }

    private fun confirmPurchase(): Completable {
        LogUtil.info(getTag(), "Confirming purchase of SKU: $sku")
        LogUtil.info(getTag(), "Obfuscated account id: ${LoginManager.userId?.sha256Hex() ?: ""}")
        return rxBilling.getSkuDetails(
            SkuDetailsParams.newBuilder()
                .setSkusList(listOf(sku))
                .setType(BillingClient.SkuType.INAPP)
                .build()
        )
            .map { it.first() }
            .flatMapCompletable { skuDetails ->
                rxBilling.launchFlow(
                    this,
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(LoginManager.userId?.sha256Hex() ?: "")
                        .build()
                )
            }
    }

    /**
     * Sends the purchase's original JSON and signature to the server, retried by
     * withDefaultRetryObservable. The Int response goes to updateReceiptStatus.
     * PurchaseAlreadyConfirmedException is treated as success, so a purchase the server already
     * knows still gets consumed. Any other error becomes ReceiptValidationError, and the consume
     * step is skipped. After consuming, the method emits the purchase's first SKU.
     */
    private fun validatePurchase(purchase: Purchase): Single<String> {
        return RestClient.apiClient.submitPurchaseReceipt(
            PurchaseReceipt(
                receipt = PurchaseReceiptGoogle(
                    purchase.originalJson,
                    purchase.signature
                )
            )
        )
            .withDefaultRetryObservable()
            .doOnSuccess { updateReceiptStatus(it) }
            .map {}
            .onErrorResumeNext { error: Throwable ->
                when (error) {
                    is PurchaseAlreadyConfirmedException -> {
                        LogUtil.debug(getTag(), "Purchasing circle failed with PurchaseAlreadyConfirmedException: ignoring error")
                        Single.just(Unit)
                    }
                    else -> {
                        LogUtil.errorWithThrowable(getTag(), "Purchasing circle failed", error)
                        Single.error<Unit>(ReceiptValidationError())
                    }
                }
            }
            .flatMapCompletable {
                consumePurchase(purchase)
            }
            .andThen(Single.just(purchase.skus[0]))
    }

    private fun updateReceiptStatus(it: Int) {
        ProfileManager.updateWeightClasses(it)
    }

    /**
     * Consuming marks the purchase as acknowledged, so it no longer passes the filter in
     * countInterruptedPurchases, and it lets the same product be bought again.
     */
    private fun consumePurchase(purchase: Purchase): Completable {
        return rxBilling.consumeProduct(
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        )
    }

    private fun handlePurchaseSuccess(sku: String) {
        LogUtil.debug(getTag(), "handlePurchaseSuccess $sku")
        setResult(RESULT_SUCCESS)
        finishWithResult()
    }

    private fun handlePurchaseCancelled() {
        LogUtil.warning(getTag(), "handlePurchasingCancelled")
        setResult(RESULT_CANCELLED)
        finishWithResult()
    }

    private fun handleUnknownError() {
        LogUtil.warning(getTag(), "handleUnknownError")
        setResult(RESULT_ERROR)
        // No finish here: PurchaseErrorDialog finishes the activity when it is dismissed, via
        // onDialogDismissed.
        PurchaseErrorDialog().showDialogFragment(supportFragmentManager)
    }

    private fun handleAuthorizationError() {
        LogUtil.warning(getTag(), "handleAuthorizationError")
        setResult(RESULT_ERROR)
        // RESULT_ERROR stands unless a retry later overwrites it with RESULT_PENDING_RESOLVED.
        PurchaseValidationFailedDialog().showDialogFragment(supportFragmentManager)
    }

    /**
     * Passing zero for both animations closes the activity without a transition.
     */
    private fun finishWithResult() {
        finish()
        overridePendingTransition(0, 0)
    }
}

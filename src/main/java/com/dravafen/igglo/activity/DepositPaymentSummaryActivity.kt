/*
 * Shows a cost summary for the deposit being edited in DepositManager and starts payment. onCreate
 * exits at once unless DepositManager is initialized. Otherwise it combines the latest price,
 * credit and edited-deposit streams into SummaryData and re-renders on every change. combineLatest
 * emits only after all three sources have emitted, so real_content stays hidden until then. Pay
 * calls initDeposit and finishes with RESULT_OK on success; on failure it logs and clears the
 * progress state. Close finishes with RESULT_CANCELED.
 */
package com.dravafen.igglo.activity

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositCredits
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.model.Deposit
import com.dravafen.igglo.model.DepositPrice
import com.dravafen.igglo.model.EditableDeposit
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisible
import com.uber.autodispose.android.lifecycle.autoDispose

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables

import java.text.MessageFormat
import java.text.NumberFormat
import java.util.Currency

import kotlinx.android.synthetic.main.activity_deposit_payment_summary.*

class DepositPaymentSummaryActivity : BaseActivity() {

    private val logTag = "DepositPaymentSummaryActivity"
    private var notificationPopupsEnabled = false
    private var screenCategory = "Deposit"
    private var screenName = "Payment summary"

    override fun getTag() = logTag
    override fun isNotificationPopupsEnabled() = notificationPopupsEnabled
    override fun getScreenName() = screenName
    override fun getScreenCategory() = screenCategory

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The light status bar flag exists only from API 23, which is the M check here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    // RESULT_OK tells the caller that the deposit was initialized; finishAfterTransition lets any
    // shared-element exit transition play first.
    private fun onDepositSuccess(deposit: Deposit) {
        setResult(Activity.RESULT_OK)
        finishAfterTransition()
    }


    private fun onPayClick(view: View) {
        // Progress is cleared only in onInitError, because success closes the screen.
        pay.showProgress = true
        DepositManager.initDeposit()
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    onDepositSuccess(it)
                }, {
                    onInitError(it)
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(!DepositManager.isInitialized()) {
            finish()
            return
        }
        setContentView(R.layout.activity_deposit_payment_summary)
        // Shows the start date from the current edit value right away; showPaymentSummary writes
        // it again on each update.
        start_date.text = MessageFormat(getString(R.string.deposit_payment_selection_start_date)).format(arrayOf(DepositManager.editSubject.value?.lease_start_time?.time))
        DepositManager.resetCredits()
        // Each source drops consecutive equal values, so repeated identical emissions do not
        // re-render. Equality depends on the model classes' equals.
        Observables.combineLatest(
                DepositManager.priceStream.distinctUntilChanged(),
                DepositManager.creditStream.distinctUntilChanged(),
                DepositManager.editSubject.distinctUntilChanged()
        ) { price: DepositPrice, credits: DepositCredits, deposit: EditableDeposit ->
            SummaryData(price, credits, deposit)
        }
                .observeOn(AndroidSchedulers.mainThread())
                .autoDispose(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    onPriceUpdate(it)
                }, {
                    onObserveError(it)
                })

        pay.setOnClickListener {
            onPayClick(it)
        }
        close.setOnClickListener {
            onCloseClick(it)
        }
    }

    private fun onObserveError(error: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "Error observing price and credits:", error)
    }

    private fun onInitError(error: Throwable) {
        LogUtil.errorWithThrowable(getTag(), "Failed to init deposit.", error)
        pay.showProgress = false
    }

    private fun onCloseClick(view: View) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun onPriceUpdate(data: SummaryData) {
        showPaymentSummary(data.price, data.credits, data.depositInEdit)
        // Hides pyörrytin once the first summary has been rendered.
        pyörrytin.setGone(true)
    }

    private fun showPaymentSummary(price: DepositPrice, credits: DepositCredits, deposit: EditableDeposit) {
        val formatter = NumberFormat.getCurrencyInstance().apply {
            // price.currency must be a valid ISO 4217 code, or Currency.getInstance throws.
            currency = Currency.getInstance(price.currency)
            minimumFractionDigits = 2
        }
        val setupFee = price.setup_fee
        // The rent is looked up by billing interval, then by level; a missing entry at either step
        // gives 0.00.
        val rentFee = price.recurring_fees[deposit.billing_interval]?.get(deposit.level)
                ?: 0.00
        val totalCredits = credits.amount.div(100.00)
        // Credits offset only the rent, never the setup fee. For example, amount 2500 gives 25.00
        // of credit; with rent 20.00 and setup 10.00, the applied credit is 20.00, the remainder
        // 5.00 and the total 10.00.
        val appliedCredits = if (totalCredits >= rentFee) rentFee else totalCredits
        val creditRemainder = totalCredits - appliedCredits
        val estimatedTotal = setupFee + rentFee - appliedCredits
        deposit_setup_fee.text = formatter.format(price.setup_fee)
        deposit_rent.text = formatter.format(rentFee)
        // Negated so that the credit reads as a deduction.
        deposit_credits.text = formatter.format(-appliedCredits)
        deposit_total.text = formatter.format(estimatedTotal)
        deposit_credits_remainder.text = formatter.format(creditRemainder)
        start_date.text = MessageFormat(getString(R.string.deposit_payment_selection_start_date)).format(arrayOf(deposit.lease_start_time?.time))
        real_content.setVisible(true)
        // The discount rows appear only when some credit exists, even if all of it went to the
        // rent.
        if (credits.amount > 0) {
            discount_fields.setVisible(true)
        } else {
            discount_fields.setGone(true)
        }
    }
}

/*
 * Shows one deposit contract and keeps the screen current through a subscription to
 * DepositManager.depositStream opened in onCreate. Each emission goes through bindDeposit, which
 * calls a series of bind helpers that fill text views, switch views between shown and gone, and
 * resize the invoice list. The last bound deposit is kept in a field so the show-all toggle can
 * rebind invoices without waiting for a new emission. The button handlers only start
 * DepositManager calls, open a dialog or launch another activity, and their success callbacks just
 * clear the progress spinner, so the screen changes only when the stream emits again.
 */
package com.dravafen.igglo.activity

import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.model.Deposit
import com.dravafen.igglo.model.DepositBillingInterval
import com.dravafen.igglo.model.DepositLevel
import com.dravafen.igglo.model.DepositStatus
import com.dravafen.igglo.model.InvoiceStatus
import com.dravafen.igglo.model.YesNoUnknown
import com.dravafen.igglo.view.ButtonWithProgressBar
import com.dravafen.igglo.view.IggloToolbar
import com.dravafen.igglo.view.InvoiceView
import com.dravafen.igglo.view.InvoiceViewData
import com.dravafen.igglo.view.setGone
import com.dravafen.igglo.view.setVisibleOrInvisible
import com.uber.autodispose.android.lifecycle.autoDispose
import app.dialog.CancelDepositDialog
import app.extensions.isInPast
import app.extensions.retryCompletableWithResId
import app.profile.showDialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.MessageFormat
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import state.instanceState
import state.restoreInstanceState
import state.saveInstanceState

class DepositDetailsActivity : BaseActivity() {
  override fun getTag() = "DepositDetailsActivity"
  override fun getScreenCategory() = "Deposit"
  override fun getScreenName() = "Details"
  override fun isNotificationPopupsEnabled() = true

  /**
   * Last bound deposit; stays null until the first non-empty emission, and is read both to detect
   * a switch to a different deposit_id and by the show-all click handler.
   */
  private var deposit: Deposit? = null

  // Survives recreation through the saved instance state
  private var showAllInvoices by instanceState(false)

  private fun bindSetupFee(d: Deposit) {
    val setupFeeText = findViewById<TextView>(R.id.setup_fee)
    // Despite its name, locale holds a currency NumberFormat for the default locale, set to the
    // deposit's currency with at least two decimals.
    val locale = NumberFormat.getCurrencyInstance().apply {
      currency = Currency.getInstance(d.currency)
      minimumFractionDigits = 2
    }

    // setup_fee is formatted as given, unlike the discount, which is divided by 100, so 12.5
    // prints as 12.50 with the locale's currency sign.
    setupFeeText.text = locale.format(d.setup_fee)
  }

  private fun bindDetails(d: Deposit) {
    // Rent uses property_rent_currency, not d.currency. Setting the currency first resets the
    // fraction digits to that currency's default, and lowering only the minimum to 0 makes 850.0
    // print as 850 while 850.5 still prints 850.5.
    val currencyFormat = NumberFormat.getCurrencyInstance().apply {
      currency = Currency.getInstance(d.property_rent_currency)
      minimumFractionDigits = 0
    }

    // Both formats follow the device locale, and created is shown in the format's default time
    // zone.
    val dateTime = DateFormat.getDateTimeInstance()
    val date = DateFormat.getDateInstance()

    findViewById<TextView>(R.id.contract_id).text = d.contract_id
    findViewById<TextView>(R.id.contract_created).text = dateTime.format(d.created.time)

    findViewById<TextView>(R.id.tenant_name).text = d.tenant_name
    findViewById<TextView>(R.id.tenant_email).text = d.tenant_email
    // formatNumber returns null for numbers it can't format for region FI, so the elvis falls back
    // to the raw string.
    findViewById<TextView>(R.id.tenant_phone_number).text = PhoneNumberUtils.formatNumber(d.tenant_phone_number, "FI") ?: d.tenant_phone_number

    findViewById<TextView>(R.id.landlord_name).text = d.landlord_name
    findViewById<TextView>(R.id.landlord_email).text = d.landlord_email
    findViewById<TextView>(R.id.landlord_phone_number).text = PhoneNumberUtils.formatNumber(d.landlord_phone_number, "FI") ?: d.landlord_phone_number

    findViewById<TextView>(R.id.property_address).text = d.property_address
    findViewById<TextView>(R.id.property_rent).text = currencyFormat.format(d.property_rent)
    // The date format takes the lease's own time zone so the calendar day shown is the day in that
    // zone; a start at 00:30 in UTC+2 would otherwise show the previous day on a UTC device.
    findViewById<TextView>(R.id.lease_start_time).text = date.apply { timeZone = d.lease_start_time.timeZone }.format(d.lease_start_time.time)
  }

  private fun bindStatus(d: Deposit) {
    // This when is used as a value, so it must cover every DepositStatus, and a new status fails
    // to compile until it gets a branch here. PENDING is split further by the landlord's answer.
    val statusId = when (d.status) {
      DepositStatus.PENDING ->
        when (d.landlord_accepts) {
          YesNoUnknown.UNKNOWN -> R.string.deposit_details_status_pending
          YesNoUnknown.YES -> R.string.deposit_details_status_pending_accepted
          YesNoUnknown.NO -> R.string.deposit_details_status_pending_rejected
        }
      DepositStatus.ACTIVE -> R.string.deposit_details_status_active
      DepositStatus.CANCELED -> R.string.deposit_details_status_canceled
      // Both incomplete-activation states share one message; only CAN_NOT_RETRY also shows the
      // reset button.
      DepositStatus.ACTIVATION_INCOMPLETE, DepositStatus.ACTIVATION_INCOMPLETE_CAN_NOT_RETRY -> R.string.deposit_details_status_setup_fee_failure
      DepositStatus.RECURRING_FEES_REQUIRES_ACTION -> R.string.deposit_details_status_recurring_fees_require_action
      DepositStatus.RECURRING_FEE_CANNOT_BE_CHARGED -> R.string.deposit_details_status_recurring_fee_failure
      DepositStatus.ACTIVATION_REQUIRES_ACTION -> R.string.deposit_details_status_activation_requires_action
    }

    findViewById<TextView>(R.id.status).setText(statusId)
  }

  private fun bindDiscount(d: Deposit) {
    val discount = d.discount
    if (discount == null) {
      findViewById<View>(R.id.discount_label).setGone(true)
      findViewById<View>(R.id.discount).setGone(true)
    } else {
      // Showing both views again matters because the stream can rebind a deposit that gained a
      // discount after it was hidden.
      findViewById<View>(R.id.discount_label).setVisibleOrInvisible(true)
      findViewById<View>(R.id.discount).setVisibleOrInvisible(true)

      val locale = NumberFormat.getCurrencyInstance().apply {
        currency = Currency.getInstance(d.currency)
        minimumFractionDigits = 2
      }

      // initial_credits is in hundredths, so 2500 prints as 25.00.
      findViewById<TextView>(R.id.discount).text = locale.format(discount.initial_credits / 100.0)
    }
  }

  private fun bindStatusIcon(d: Deposit) {
    // Only ACTIVE gets the active icon; every other status, canceled included, uses the pending
    // drawable.
    if (d.status == DepositStatus.ACTIVE) {
      findViewById<ImageView>(R.id.status_icon).setImageResource(R.drawable.deposit_status_active)
    } else {
      findViewById<ImageView>(R.id.status_icon).setImageResource(R.drawable.deposit_status_pending)
    }
  }

  /**
   * Resizes invoice_list to exactly n children so existing InvoiceViews are reused across rebinds.
   * With 7 children and n=5, removeViews(5, 2) trims the tail; with 3 and n=5 the range is fixed
   * before the loop runs, so exactly 2 views are added.
   */
  private fun invoiceViews(n: Int): Sequence<InvoiceView> {
    if (findViewById<LinearLayout>(R.id.invoice_list).childCount > n) {
      findViewById<LinearLayout>(R.id.invoice_list).removeViews(n, findViewById<LinearLayout>(R.id.invoice_list).childCount - n)
    }
    if (findViewById<LinearLayout>(R.id.invoice_list).childCount < n) {
      for (i in 0 until (n - findViewById<LinearLayout>(R.id.invoice_list).childCount)) {
        findViewById<LinearLayout>(R.id.invoice_list).addView(InvoiceView(this))
      }
    }

    // The returned sequence is lazy over the current children and casts each one, so the list must
    // hold only InvoiceViews.
    return findViewById<LinearLayout>(R.id.invoice_list).children.map { it as InvoiceView }
  }

  private fun bindInvoices(d: Deposit) {
    // While collapsed, only the first five invoices in d.invoices order are bound.
    val invoices =
        if (showAllInvoices) {
          d.invoices
        } else {
          d.invoices.take(5)
        }

    // With 8 invoices, difference is 3; it picks the plural form and fills argument 0 of the text.
    // The button is gone when everything is already shown.
    if (!showAllInvoices && invoices.size < d.invoices.size) {
      val difference = d.invoices.size - invoices.size
      findViewById<Button>(R.id.show_all_invoices).text =
          MessageFormat(
              resources.getQuantityString(R.plurals.deposit_details_show_all_invoices_button, difference)
          ).format(arrayOf(difference))
      findViewById<View>(R.id.show_all_invoices).setVisibleOrInvisible(true)
    } else {
      findViewById<View>(R.id.show_all_invoices).setGone(true)
    }

    // Only displayed invoices count, so an open invoice beyond the first five does not show the
    // pay button while the list is collapsed.
    val hasPayableInvoices = invoices.any { !it.requires_action && it.status == InvoiceStatus.open }
    findViewById<View>(R.id.pay_invoices_button).setGone(!hasPayableInvoices)

    findViewById<View>(R.id.invoices_no_invoices).setGone(invoices.isNotEmpty())
    findViewById<View>(R.id.invoice_list).setGone(invoices.isEmpty())

    findViewById<View>(R.id.invoices_require_manual_intervention).setGone(d.status != DepositStatus.RECURRING_FEE_CANNOT_BE_CHARGED)

    // After invoiceViews the view count equals invoices.size, so zip pairs every shown invoice
    // with exactly one view.
    invoiceViews(invoices.size).zip(invoices.asSequence())
        .forEach { (view, invoice) ->
          view.setData(InvoiceViewData(invoice, d.deposit_id))
        }
  }

  private fun bindFees(d: Deposit) {
    val recurringFeeFormat = MessageFormat(
        getString(when (d.billing_interval) {
          DepositBillingInterval.MONTHLY -> R.string.deposit_details_monthly_fee
          DepositBillingInterval.YEARLY -> R.string.deposit_details_yearly_fee
        })
    )

    (recurringFeeFormat.formatsByArgumentIndex[0] as NumberFormat).apply {
      currency = Currency.getInstance(d.currency)
      minimumFractionDigits = 2
    }

    findViewById<TextView>(R.id.recurring_fee).text = recurringFeeFormat.format(arrayOf(d.recurring_fee))

    // The level becomes a month count from 1 to 3, which picks the plural form and fills its
    // argument.
    val levelCount = when (d.level) {
      DepositLevel.ONE_MONTH -> 1
      DepositLevel.TWO_MONTHS -> 2
      DepositLevel.THREE_MONTHS -> 3
    }
    val levelText = MessageFormat(
        resources.getQuantityString(R.plurals.deposit_details_level, levelCount)
    ).format(arrayOf(levelCount))
    findViewById<TextView>(R.id.deposit_level).text = levelText
  }

  private fun updateCancelButton(d: Deposit) {
    // Cancelling is offered only while the deposit is pending and the landlord has not answered.
    if (d.status == DepositStatus.PENDING && d.landlord_accepts == YesNoUnknown.UNKNOWN) {
      findViewById<View>(R.id.cancel_deposit_button).setVisibleOrInvisible(true)
    } else {
      findViewById<View>(R.id.cancel_deposit_button).setGone(true)
    }
  }

  private fun bindDeposit(d: Deposit) {
    // An empty deposit closes the screen before any field or view is touched.
    if (d.isEmpty()) {
      Log.i(getTag(), "No Deposit found. Exiting activity.")
      finishAfterTransition()
      return
    }

    // The toggle resets only when a different deposit replaces an earlier one; after recreation
    // deposit starts null, so the restored value survives the first emission.
    if (deposit != null && deposit?.deposit_id != d.deposit_id) {
      showAllInvoices = false
    }
    deposit = d

    findViewById<TextView>(R.id.lease_start_time_label)
        .setText(if (d.lease_start_time.isInPast) R.string.deposit_details_lease_began_label else R.string.deposit_details_lease_begins_label)

    bindStatusIcon(d)
    bindDetails(d)
    bindStatus(d)
    bindSetupFee(d)
    bindFees(d)
    bindDiscount(d)
    bindInvoices(d)
    updateCancelButton(d)
    bindResetButton(d)
  }

  private fun bindResetButton(d: Deposit) {
    // Only the state that cannot be retried offers the reset button, whose handler calls
    // cancelDeposit.
    if (d.status == DepositStatus.ACTIVATION_INCOMPLETE_CAN_NOT_RETRY) {
      findViewById<View>(R.id.reset_deposit_status_button).setVisibleOrInvisible(true)
    } else {
      findViewById<View>(R.id.reset_deposit_status_button).setGone(true)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_deposit_details)

    val toolbar = findViewById<IggloToolbar>(R.id.toolbar)
    toolbar.findViewById<ImageButton>(R.id.back_button).setOnClickListener {
      supportFinishAfterTransition()
    }
    toolbar.setTitleText(toolbar.resources.getText(R.string.deposit_details_title))

    findViewById<Button>(R.id.change_payment_method_button).setOnClickListener {
      startActivity(Intent(this, ChangeStripePaymentMethodActivity::class.java))
    }

    findViewById<Button>(R.id.show_all_invoices).setOnClickListener {
      // Rebinds from the cached deposit; before the first emission the flip is only stored.
      showAllInvoices = !showAllInvoices
      deposit?.let { bindInvoices(it) }
    }

    findViewById<ButtonWithProgressBar>(R.id.pay_invoices_button).setOnClickListener {
      // The spinner is set before the request, and both subscribe callbacks clear it.
      findViewById<ButtonWithProgressBar>(R.id.pay_invoices_button).showProgress = true

      // Errors are logged before the retry helper sees them, and again if a failure still reaches
      // the subscriber.
      DepositManager.syncDeposit()
          .doOnError {
            Log.e(getTag(), "Could not pay invoices:", it)
          }
          .retryCompletableWithResId(this@DepositDetailsActivity, R.string.failed_to_pay_invoices)
          .observeOn(AndroidSchedulers.mainThread())
          .autoDispose(this@DepositDetailsActivity, Lifecycle.Event.ON_DESTROY)
          .subscribe({
            findViewById<ButtonWithProgressBar>(R.id.pay_invoices_button).showProgress = false
          }, {
            Log.e(getTag(), "Could not pay invoices:", it)
            findViewById<ButtonWithProgressBar>(R.id.pay_invoices_button).showProgress = false
          })
    }

    findViewById<ButtonWithProgressBar>(R.id.reset_deposit_status_button).setOnClickListener {
      findViewById<ButtonWithProgressBar>(R.id.reset_deposit_status_button).showProgress = true

      // Unlike paying, reset has no retry step; a failure is logged and the spinner cleared.
      DepositManager.cancelDeposit()
          .observeOn(AndroidSchedulers.mainThread())
          .autoDispose(this@DepositDetailsActivity, Lifecycle.Event.ON_DESTROY)
          .subscribe({
            findViewById<ButtonWithProgressBar>(R.id.reset_deposit_status_button).showProgress = false
          }, {
            Log.e(getTag(), "Could not reset deposit:", it)
            findViewById<ButtonWithProgressBar>(R.id.reset_deposit_status_button).showProgress = false
          })
    }

    findViewById<Button>(R.id.cancel_deposit_button).setOnClickListener {
      val dialog = CancelDepositDialog()
      dialog.showDialogFragment(supportFragmentManager)
      // Runs the dialog's fragment transaction right away instead of on a later pass.
      supportFragmentManager.executePendingTransactions()
    }

    // hide() hands the subscriber a plain Observable view of the stream; each deposit is bound on
    // the main thread until destroy.
    DepositManager.depositStream
        .hide()
        .observeOn(AndroidSchedulers.mainThread())
        .autoDispose(this, Lifecycle.Event.ON_DESTROY)
        .subscribe({
          bindDeposit(it)
        }, {
          Log.e(getTag(), "Error occurred on deposit status subscriber:", it)
        })
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Writes the instanceState-delegated properties such as showAllInvoices into the bundle.
    saveInstanceState(this, outState)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    // Reads the delegated properties back before the stream's first emission is bound.
    restoreInstanceState(this, savedInstanceState)
  }
}

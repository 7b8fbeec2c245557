/*
 * Fills one invoice row: the creation date in the device's default format, the amount due as
 * currency, and a status label. The three text views are looked up once after inflation. Each
 * setData call rewrites all three and the click listener, so a reused row keeps no listener from
 * an earlier invoice.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.profile.edit.InvoiceActionDialog
import app.profile.edit.InvoiceRequiresActionPopupDialogPayload
import app.profile.showDialogFragment
import com.dravafen.igglo.R
import com.dravafen.igglo.model.InvoiceStatus
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * One invoice row of the deposit details: date, amount due and status.
 */
class InvoiceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val dateText: TextView
    private val amountText: TextView
    private val statusText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_invoice, this, true)
        dateText = findViewById(R.id.invoice_date)
        amountText = findViewById(R.id.invoice_amount)
        statusText = findViewById(R.id.invoice_status)
    }

    fun setData(data: InvoiceViewData) {
        val invoice = data.invoice

        dateText.text = DateFormat.getDateInstance().format(invoice.created.time)

        // Amounts are in hundredths of the currency unit.
        amountText.text = NumberFormat.getCurrencyInstance().apply {
            // The code is upper-cased with the root locale so the lookup does not depend on the
            // device language; Currency.getInstance throws for an unknown code.
            currency = Currency.getInstance(invoice.currency.toUpperCase(Locale.ROOT))
            // With two fraction digits, an amount_due of 1250 shows as 12.50 in the currency's
            // format.
            minimumFractionDigits = 2
        }.format(invoice.amount_due / 100.0)

        // requires_action wins over status, so such an invoice always reads as requiring action.
        statusText.setText(
            if (invoice.requires_action) R.string.invoice_status_requires_action
            else when (invoice.status) {
                InvoiceStatus.draft -> R.string.invoice_status_draft
                InvoiceStatus.open -> R.string.invoice_status_open
                InvoiceStatus.paid -> R.string.invoice_status_paid
                InvoiceStatus.uncollectible -> R.string.invoice_status_uncollectible
                InvoiceStatus.void -> R.string.invoice_status_void
            }
        )

        // A tap on an invoice that requires action shows the popup that leads to its confirmation
        setOnClickListener(if (!invoice.requires_action) null else OnClickListener {
            // The payload holds the deposit and invoice ids under PAYLOAD; the context must be a
            // FragmentActivity, or the cast below throws.
            InvoiceActionDialog().apply {
                arguments = Bundle().apply { putParcelable("PAYLOAD", InvoiceRequiresActionPopupDialogPayload(data.depositId, invoice.id)) }
            }.showDialogFragment((context as FragmentActivity).supportFragmentManager)
        })
    }
}

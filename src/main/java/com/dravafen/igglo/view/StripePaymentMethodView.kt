/*
 * Shows a Stripe payment method in an inflated layout: a spinner while no method is set, and a
 * text line once one is. setPaymentMethod stores the method and its id in saved state, then
 * refreshes the views; after restore the stored method is applied again so the display matches.
 * Card methods get brand, last four digits and expiry text with the brand icon, and any other type
 * gets a fixed text with no icon.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.dravafen.igglo.R
import com.stripe.android.model.PaymentMethod
import java.text.MessageFormat
import java.util.Date
import viewstate.restoreState
import viewstate.saveState
import viewstate.savedParcelable
import viewstate.savedString

class StripePaymentMethodView(context: Context, set: AttributeSet?) : FrameLayout(context, set) {
    /**
     * Kept in saved state so the shown method survives instance state save and restore.
     */
    private var paymentMethodState: PaymentMethod? by savedParcelable()
    private var paymentMethodIdState: String? by savedString()
	private val knownMonthFormat = MessageFormat(context.getString(R.string.view_deposit_stripe_source_card_month_known))
	private val unknownMonthFormat = MessageFormat(context.getString(R.string.view_deposit_stripe_source_card_month_unknown))
	
	init {
		val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		inflater.inflate(R.layout.view_stripe_source, this, true)
	}
	
	private fun setupPaymentMethod(paymentMethod: PaymentMethod?) {
		Log.d(logTag, "setupPaymentMethod(${paymentMethod?.id})")
		// No method yet: the text is hidden and the spinner shown, the reverse of the branch
		// below.
		if (paymentMethod == null) {
			setGone(findViewById<TextView>(R.id.source_text), true)
			setVisibleOrInvisible(findViewById<IggloSpinner>(R.id.spinner), true)
		} else {
			setGone(findViewById<IggloSpinner>(R.id.spinner), true)
			setVisibleOrInvisible(findViewById<TextView>(R.id.source_text), true)
			// The card data is expected to be present whenever the type is Card.
			if (paymentMethod.type == PaymentMethod.Type.Card) setupAsCard(paymentMethod.card!!)
			else setupAsUnknownPaymentMethod()
		}
	}
	
	private fun setupAsCard(card: PaymentMethod.Card) {
		Log.d(logTag, "setupAsCard($card)")
		// Date counts years from 1900 and months from zero, so year 2027 and month 3 give
		// Date(127, 2, 1), the first of March 2027; a missing year or month falls back to 2000 or
		// January.
		val values = arrayOf<Any?>(card.brand.displayName, card.last4, Date((card.expiryYear ?: 2000) - 1900, (card.expiryMonth ?: 1) - 1, 1))
		// Without a month the date's month is only the fallback, so the format that leaves it out
		// is chosen.
		val format = if (card.expiryMonth != null) knownMonthFormat else unknownMonthFormat
		with (findViewById<TextView>(R.id.source_text)) {
			text = format.format(values)
			setCompoundDrawablesRelativeWithIntrinsicBounds(card.brand.icon, 0, 0, 0)
		}
	}
	
	private fun setupAsUnknownPaymentMethod() {
		Log.d(logTag, "setupAsUnknownPaymentMethod()")
		with (findViewById<TextView>(R.id.source_text)) {
			setText(R.string.view_deposit_stripe_source_unknown)
			setCompoundDrawables(null, null, null, null)
		}
	}
	
	override fun onSaveInstanceState(): Parcelable? =
			super.onSaveInstanceState().let { saveState(it) }
	
	override fun onRestoreInstanceState(state: Parcelable) {
		super.onRestoreInstanceState(restoreState(state))
		// Rebuilds the visible state from the restored method, since only the field and not the
		// views' content is saved.
		setupPaymentMethod(getPaymentMethod())
	}
	
	fun setPaymentMethod(paymentMethod: PaymentMethod?) {
		// An equal method skips the refresh; setting null while already null therefore leaves the
		// views untouched.
		if (paymentMethodState == paymentMethod) return
		paymentMethodState = paymentMethod
		paymentMethodIdState = paymentMethod?.id
		setupPaymentMethod(paymentMethod)
	}
	
	fun getPaymentMethod(): PaymentMethod? = paymentMethodState
	
	companion object {
		private const val logTag = "StripePaymentMethodView"
	}
}

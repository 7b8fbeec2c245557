/*
 * Shows an expandable profile card that promotes a credit check. Its header text is set at
 * construction. Each expand inflates fresh content with a progress button, which either shows the
 * cached price or fetches it from the REST API while showing progress. A fetched price in cents is
 * stored, and it is formatted as euros on the button only if the card is expanded when the result
 * arrives. Tapping the button opens a web page through ACTION_VIEW and records an analytics event.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.AnalyticsTracker
import app.extensions.RestClient
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.util.LogUtil
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.ViewScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.text.MessageFormat
import java.text.NumberFormat
import java.util.Currency

class ProfileCreditCheckPromotionView
@kotlin.jvm.JvmOverloads
constructor(context: Context, attrs: AttributeSet) : ExpandableCard(context, attrs) {

    // Kept so that a fetch still pending from an earlier expand can be disposed before new content
    // is set up.
    private var priceSubscription: Disposable? = null
    // Price in cents. Zero means not loaded yet, and setupButton treats any value of zero or less
    // as a reason to fetch again.
    private var price: Double = 0.0

    init {

        bind(R.drawable.ic_active_search_tealish, ProfileSection.CREDIT_CHECK)

        findViewById<TextView>(R.id.card_title).text = resources.getString(R.string.profile_view_credit_check_title)
        findViewById<TextView>(R.id.card_subtitle).text = resources.getString(R.string.profile_view_credit_check_subtitle)
    }

    // The price is always cached, but the label only changes while the card is expanded.
    private fun onPriceLoaded(creditCheckButton: ButtonWithProgressBar, price: Double) {
        this.price = price
        if (expanded) {
            setupButtonText(creditCheckButton)
        }
    }

    // The cached price stays unchanged, so if nothing has loaded yet, the next expand tries the
    // request again.
    private fun onPriceError(creditCheckButton: ButtonWithProgressBar, throwable: Throwable) {
        LogUtil.error(TAG, "Failed to fetch price")
        if (expanded) {
            creditCheckButton.setText(R.string.profile_view_credit_check_no_price)
            creditCheckButton.showProgress = false
        }
    }

    private fun onCreditCheckClicked(it: View) {
        val context = context
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://rental-service.example/rent/fi-fi/creditCheck")
        }
        context.startActivity(intent)

        AnalyticsTracker.track("Credit check promotion link tapped")
    }

    private fun setupButton(creditCheckButton: ButtonWithProgressBar) {

        // A cached positive price skips the network call. Otherwise the button shows progress
        // until onPriceLoaded or onPriceError runs.
        if (price > 0) {
            setupButtonText(creditCheckButton)
        } else {
            creditCheckButton.showProgress = true

            // Results are observed on the main thread because both callbacks change views.
            // AutoDispose ends the subscription when this view detaches.
            priceSubscription = RestClient.api.getCreditCheckPrice().observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(ViewScopeProvider.from(this))).subscribe({ onPriceLoaded(creditCheckButton, it) }, { onPriceError(creditCheckButton, it) })
        }

        creditCheckButton.setOnClickListener { onCreditCheckClicked(it) }
    }

    private fun setupButtonText(creditCheckButton: ButtonWithProgressBar) {
        // The string resource must format argument 0 as a number. If that argument has no format,
        // the element is null and the cast throws.
        val format = MessageFormat(resources.getString(R.string.profile_view_credit_check_button))
        val numberFormat = format.formatsByArgumentIndex[0] as NumberFormat
        // Worked example: a stored price of 1990 becomes 19.9 after the division below, and the
        // two minimum fraction digits make it show as 19.90 in euros.
        numberFormat.currency = Currency.getInstance("EUR")
        numberFormat.setMinimumFractionDigits(2)
        format.setFormatByArgumentIndex(0, numberFormat)
        // The price is given in cents
        val text = format.format(arrayOf(price / 100.0))

        creditCheckButton.setText(text)
        creditCheckButton.showProgress = false
    }

    override fun expand(expanded: Boolean) {
        super.expand(expanded)

        // Disposes any request left from an earlier expand so its callbacks cannot update a button
        // from older content.
        if (priceSubscription != null) {
            priceSubscription!!.dispose()
        }

        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val content = inflater
                .inflate(R.layout.view_profile_credit_check_promotion_content, findViewById<LinearLayout>(R.id.card_layout), false)

        val creditCheckButton = content.findViewById<ButtonWithProgressBar>(R.id.check_button)
        setupButton(creditCheckButton)

        findViewById<LinearLayout>(R.id.card_layout).addView(content)
    }

    companion object {
        private const val TAG = "ProfileCreditCheckPromotionView"
    }
}

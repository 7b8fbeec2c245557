/*
 * Follows one user from a discount link to a paid deposit and then its cancellation. The link's
 * credits are redeemed once, and the eligible form is filled. A card is added whose setup first
 * fails and then succeeds once Stripe.setupOutcome is set, and the summary shows how the credits
 * apply before paying. After paying, the deposit stream and the profile card show a pending
 * deposit. Cancelling from the details screen brings the card back to Get.
 */
package com.dravafen.igglo.deposit

import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.shows
import com.dravafen.igglo.activity.DepositDetailsActivity
import com.dravafen.igglo.activity.DepositDiscountActivity
import com.dravafen.igglo.activity.DepositPaymentSelectionActivity
import com.dravafen.igglo.activity.DepositPaymentSummaryActivity
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.model.DepositStatus
import com.stripe.android.Stripe
import com.stripe.android.StripeIntentResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DepositPaymentTest {
    @Test
    fun discountLinkUnpaidCardThenPaidDepositSummaryAndCancel() {
        val driver = atDepositCard()

        // A discount link: redeemed once, with its cents; the second time it is used up
        val link = "https://link.rentals.example/deposit-12-50?deposit_referral_influencer=YES"
        // The link is opened as a deep link, which brings up the discount screen with its €12.50
        // of credits.
        driver.open(link)
        driver.until { driver.current is DepositDiscountActivity && "You got a discount!" in driver.texts() }
        assertTrue(driver.texts().contains("€12.50 was credited towards your deposit fees."))
        driver.tap("dismiss_button")
        assertTrue(driver.current is MainActivity)
        // The same link a second time is refused, so its credits are not added twice.
        driver.open(link)
        driver.until { "This discount link is not valid." in driver.texts() }
        driver.tap("dismiss_button")

        driver.run("tap:view_profile_deposit_get_button; tap:Check eligibility")
        driver.until { "You are eligible" in driver.texts() }
        driver.fillForm()
        driver.tap("Select payment")
        assertTrue(driver.current is DepositPaymentSelectionActivity)
        // The setup fee loads with the selection screen, so it is waited on before the three
        // monthly prices are read.
        driver.until { driver.text(R.id.setup_fee) == "Setup fee €60" }
        assertTrue(driver.texts().containsAll(listOf("€1.99 / month", "€2.99 / month", "€3.99 / month")))
        driver.tap("billing_interval_option_yearly")
        assertTrue(driver.texts().joinToString().contains("€29.90"))
        // Monthly billing is picked again after viewing the yearly price.
        driver.tap("billing_interval_option_monthly")

        // The card is saved, but the payment service refuses its setup: the app's error shows
        driver.tap("add_source_button")
        assertEquals("Visa ending in 4242, expires 12/34", driver.text(R.id.source_text))
        driver.tap("confirm_button")
        driver.until { ShadowToast.getTextOfLatestToast() == driver.current.getString(R.string.payment_method_validation_failed) }
        assertTrue(driver.current is DepositPaymentSelectionActivity)
        // The failed setup leaves no default payment method on the server.
        assertFalse(RestClient.apiClient.getDefaultPaymentMethod().blockingGet().isPresent())

        // A test makes the setup succeed: the card becomes the default and the summary opens
        Stripe.setupOutcome = StripeIntentResult.Outcome.SUCCEEDED
        driver.tap("confirm_button")
        driver.until { driver.current is DepositPaymentSummaryActivity && "Total" in driver.texts() }
        // The default payment method is read back from the server. The summary's figures follow
        // from €12.50 of credits and a €2.99 first fee: 60.00 + 2.99 − 2.99 = 60.00 total, and
        // 12.50 − 2.99 = 9.51 left over.
        assertEquals("pm_card_visa", RestClient.apiClient.getDefaultPaymentMethod().blockingGet().get())
        // Credits cover the first fee (€2.99) at most; the rest stays
        assertEquals(listOf("€60.00", "€2.99", "-€2.99", "€60.00", "€9.51"),
            listOf(R.id.deposit_setup_fee, R.id.deposit_rent, R.id.deposit_credits, R.id.deposit_total, R.id.deposit_credits_remainder).map { driver.text(it) })

        driver.tap("pay")
        // Looks up the deposit card's subtitle on the current activity at each call, so it works
        // after the screen changes.
        fun cardStatus() = driver.current.findViewById<android.view.View>(R.id.deposit).findViewById<android.widget.TextView>(R.id.card_subtitle).text.toString()
        driver.until { driver.current is MainActivity && cardStatus() == "Waiting for the landlord" }
        // blockingFirst takes the first deposit the stream emits.
        val deposit = DepositManager.depositStream.blockingFirst()
        assertEquals(DepositStatus.PENDING, deposit.status)
        // 1250 is the link's €12.50 kept in cents.
        assertEquals(1250, deposit.discount!!.initial_credits)

        // Details, then cancel: the dialog closes and the card shows the cancelled deposit
        driver.tap("details_cta")
        assertTrue(driver.current is DepositDetailsActivity)
        driver.until { deposit.contract_id in driver.texts() }
        driver.run("tap:cancel_deposit_button; tap:Cancel deposit")
        // Waits both for the new status and for the confirmation dialog to close.
        driver.until { driver.text(R.id.status) == "Canceled" && "Cancel the deposit?" !in driver.texts() }
        driver.back()
        assertTrue(driver.current is MainActivity)
        assertEquals(DepositStatus.CANCELED, DepositManager.depositStream.blockingFirst().status)
        // After cancelling, the card's subtitle is back to Get while its details button still
        // shows.
        assertEquals("Get", cardStatus())
        assertTrue(driver.shows(R.id.details_cta))
    }
}

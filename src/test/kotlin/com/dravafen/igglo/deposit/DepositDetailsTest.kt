/*
 * Builds a deposit for a new user through DepositManager, ages it on the server, and checks the
 * details screen. The checks cover its figures, the invoice list and its expansion, a refused
 * invoice payment and card change, an invoice awaiting authentication, and the reset of an
 * activation that can't be retried. Each server change through setDeposit is followed by
 * DepositManager.resetDeposit. After that the screen is polled with until, since the new data
 * arrives asynchronously. Credits are redeemed and an edit started before the deposit fields are
 * pushed and initDeposit is called.
 */
package com.dravafen.igglo.deposit

import android.widget.LinearLayout
import android.widget.TextView
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.shows
import com.dravafen.igglo.activity.ChangeStripePaymentMethodActivity
import com.dravafen.igglo.activity.DepositDetailsActivity
import com.dravafen.igglo.internals.DepositCreditRedemptionBody
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.model.DepositLevel
import com.dravafen.igglo.model.EditableDeposit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import stubs.server.IggloServer
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DepositDetailsTest {
    @Test
    fun detailsInvoicesPaymentCardAndReset() {
        // A random email gives each run its own account, so no other run's server state can match.
        val email = "deposit-details-${UUID.randomUUID()}@example.fi"
        val driver = atDepositCard(email)
        val server = IggloServer.start()
        // A deposit made as the summary makes it, with credits, seven months ago
        DepositManager.redeemCredits(DepositCreditRedemptionBody("https://link.rentals.example/deposit-25")).blockingGet()
        DepositManager.startEdit()
        DepositManager.editSubject.onNext(EditableDeposit(property_address = "Fredrikinkatu 30 B 14", property_rent = 790, property_rent_currency = "EUR", level = DepositLevel.ONE_MONTH))
        val made = DepositManager.initDeposit().blockingGet()
        val contract = made.contract_id
        // The creation date is moved back seven months and a day, and the invoice list below
        // counts eight invoices in all.
        server.setDeposit(email, mapOf("created" to Instant.now().atZone(ZoneOffset.UTC).minusMonths(7).minusDays(1).toInstant().toString()))
        DepositManager.resetDeposit()
        // The card's details button only appears once the refreshed deposit has loaded.
        driver.until { driver.shows(R.id.details_cta) }

        driver.tap("details_cta")
        assertTrue(driver.current is DepositDetailsActivity)
        // Finding the contract id among the texts shows the details have loaded before the fields
        // are read.
        driver.until { contract in driver.texts() }
        assertEquals(listOf("Waiting for the landlord", "1 month deposit", "€60.00", "€1.99 / month", "€25.00"),
            listOf(R.id.status, R.id.deposit_level, R.id.setup_fee, R.id.recurring_fee, R.id.discount).map { driver.text(it) })
        val invoices = driver.current.findViewById<LinearLayout>(R.id.invoice_list)
        assertEquals(5, invoices.childCount)
        driver.tap("Show 3 more invoices")
        // After expanding, child 7 is the oldest invoice. Its amount is the setup fee plus one
        // monthly fee: 60.00 + 1.99 = 61.99.
        assertEquals(8, invoices.childCount)
        // The oldest, last, has the setup fee too
        assertEquals("€61.99", invoices.getChildAt(7).findViewById<TextView>(R.id.invoice_amount).text.toString())

        // Paying the open invoices is refused here: the error shows, with a retry
        driver.tap("pay_invoices_button")
        driver.until { "Retry" in driver.texts() }
        // The shown failure text is matched by its ending, so anything placed before the resource
        // string still passes.
        assertTrue(driver.texts().any { it.endsWith(driver.current.getString(R.string.failed_to_pay_invoices)) })
        driver.tap("Cancel")

        // Changing the card: the new card's setup is refused as well
        driver.tap("change_payment_method_button")
        assertTrue(driver.current is ChangeStripePaymentMethodActivity)
        // Confirm before any card is chosen does nothing
        driver.tap("usersettingsButton_innerButtonProgressbar")
        assertTrue(driver.current is ChangeStripePaymentMethodActivity)
        driver.run("tap:Change card; tap:Save")
        // The refusal appears only as a toast, so the latest toast text is polled.
        driver.until { ShadowToast.getTextOfLatestToast() == driver.current.getString(R.string.payment_method_validation_failed) }
        assertTrue(driver.current is ChangeStripePaymentMethodActivity)
        driver.back()

        // A fee that awaits strong authentication: a tap on its invoice, the newest, shows the
        // popup, whose button opens that invoice's confirmation page
        server.setDeposit(email, mapOf("status" to "RECURRING_FEES_REQUIRES_ACTION"))
        DepositManager.resetDeposit()
        // Child 0 is the row whose status is checked here, the same row the tap below finds by its
        // text.
        driver.until { invoices.getChildAt(0).findViewById<TextView>(R.id.invoice_status).text == "Needs confirmation" }
        driver.tap("Needs confirmation")
        assertTrue(driver.current.getString(R.string.invoice_requires_action_popup_text) in driver.texts())
        driver.tap("Confirm payment")
        // The confirmation opens outside the app, so the check reads the data of the next started
        // activity: an invoice page URL built from the deposit id.
        assertEquals("https://www.rentals.example/fi-FI/deposit/${made.deposit_id}/invoice/in_${made.deposit_id}_7",
            shadowOf(driver.current.application).nextStartedActivity.dataString)

        // An activation that can't be retried is reset
        server.setDeposit(email, mapOf("status" to "ACTIVATION_INCOMPLETE_CAN_NOT_RETRY"))
        DepositManager.resetDeposit()
        // The status changes only after the server's new state is loaded, and again after the
        // reset button's request, so both steps are polled.
        driver.until { driver.text(R.id.status) == "The setup fee could not be charged" }
        driver.tap("reset_deposit_status_button")
        driver.until { driver.text(R.id.status) == "Canceled" }
    }
}

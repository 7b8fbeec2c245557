/*
 * Takes a deposit through eligibility, discount credits, creation, reload and cancellation. A
 * 16-year-old user is refused at creation. After the birth date is moved to adulthood, eligibility
 * is checked again and polled until true, and the prices are read. A discount link is redeemed
 * once and then refused as reused or unknown, and its credits appear on the new deposit. While
 * that deposit is pending, further redemption and payment sync both fail. After cancellation the
 * reloaded deposit is empty.
 */
package com.dravafen.igglo.api

import app.extensions.ProfileManager
import app.extensions.RestClient
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.internals.ApiException
import com.dravafen.igglo.internals.BisnodeError
import com.dravafen.igglo.internals.DepositCreditRedemptionBody
import com.dravafen.igglo.internals.DepositExistsException
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.internals.InvalidDiscountLink
import com.dravafen.igglo.model.DepositLevel
import com.dravafen.igglo.model.DepositStatus
import com.dravafen.igglo.model.EditableDeposit
import com.dravafen.igglo.model.InvoiceStatus
import com.dravafen.igglo.model.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Calendar

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DepositTest {
    /**
     * Returns the unwrapped error of a redemption, or null if it succeeded, so callers can test
     * its type.
     */
    private fun redeem(link: String) = Session.error { DepositManager.redeemCredits(DepositCreditRedemptionBody(link)).blockingGet() }

    @Test
    fun eligibilityCreditsInitCancelAndPayment() {
        Session.start()
        Session.signUp(Profile(name = "Minnie", birth_date = Calendar.getInstance().apply { add(Calendar.YEAR, -16) }))
        val form = EditableDeposit(property_address = "Fredrikinkatu 30 B 14", property_rent = 790, level = DepositLevel.ONE_MONTH)
        assertFalse(DepositManager.getEligibility().blockingGet())
        DepositManager.startEdit()
        DepositManager.editSubject.onNext(form)
        // Creation is attempted even though eligibility is false, and it must fail with this error
        // type.
        assertTrue(Session.error { DepositManager.initDeposit().blockingGet() } is BisnodeError)

        // Of age now; resetting all deposit data drops the cached eligibility, which is asked again.
        ProfileManager.saveProfileDiff(ProfileManager.currentProfile.copy(birth_date = Calendar.getInstance().apply { set(1990, 0, 1) })).blockingGet()
        // checkEligibility answers asynchronously, so the next line polls until it reads true or
        // five seconds pass.
        DepositManager.checkEligibility(AppDriver.installedApp())
        assertTrue(Session.until({ DepositManager.getEligibility().blockingGet() }) { it })
        assertEquals(60.0, DepositManager.priceStream.blockingFirst().setup_fee, 0.0)
        assertEquals(990.0, RestClient.api.getCreditCheckPrice().blockingGet(), 0.0)

        // The first use of a link grants 2500 credits; using the same link again is refused just
        // like an unknown link.
        assertEquals(2500, DepositManager.redeemCredits(DepositCreditRedemptionBody("https://igglo.app.link/deposit-25")).blockingGet().amount)
        assertTrue(redeem("https://igglo.app.link/deposit-25") is InvalidDiscountLink)
        assertTrue(redeem("https://igglo.app.link/nonsense") is InvalidDiscountLink)

        DepositManager.startEdit()
        DepositManager.editSubject.onNext(form)
        val deposit = DepositManager.initDeposit().blockingGet()
        assertEquals(DepositStatus.PENDING, deposit.status)
        assertEquals(1.99, deposit.recurring_fee, 0.0)
        // The credits redeemed before creation are attached to the deposit's discount.
        assertEquals(2500, deposit.discount!!.initial_credits)
        DepositManager.resetDeposit()
        // After resetDeposit, the stream is polled until it carries the pending deposit's id
        // again, which shows that the deposit reloads.
        assertEquals(deposit.deposit_id, Session.until({ DepositManager.depositStream.blockingFirst().deposit_id }) { it == deposit.deposit_id })
        assertTrue(redeem("https://igglo.app.link/deposit-10") is DepositExistsException)
        val payment = Session.error { DepositManager.syncDeposit().blockingAwait() }
        assertTrue("no payment succeeds here", payment is ApiException)

        // An invoice of a voided period parses, its status as the plain word.
        assertEquals(InvoiceStatus.void, RestClient.moshiConverter.adapter(InvoiceStatus::class.java).fromJson("\"void\""))

        // Cancelled, the deposit counts as none.
        DepositManager.cancelDeposit().blockingAwait()
        // Each poll resets again, so a stale cached deposit cannot satisfy the check; the limit is
        // five seconds.
        assertTrue(Session.until({ DepositManager.resetDeposit(); DepositManager.depositStream.blockingFirst().isEmpty() }) { it })
    }
}

/*
 * Walks the deposit offer through its eligibility outcomes, then fills the five-row deposit form.
 * It checks each row's action label and when the submit button becomes enabled. The profile's
 * birth date is changed on the server between checks. Eligibility is cached in preferences, so the
 * test calls DepositManager.checkEligibility and waits for the cached validity key to go before
 * asking again. Each row's dialog is filled through driver scripts, and dialogView reads fields of
 * the open dialog to check errors and whether Save is enabled.
 */
package com.dravafen.igglo.deposit

import android.app.DatePickerDialog
import android.widget.Button
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.EditDepositActivity
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.model.YesNoUnknown
import app.extensions.ProfileManager
import com.dravafen.igglo.view.IggloFancyInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import stubs.server.IggloServer
import java.time.LocalDate
import java.util.UUID

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DepositFormTest {
    /**
     * What rowActions returns while no row is filled: one "specify" per row, in the order tenant,
     * landlord, address, monthly rent, lease start.
     */
    private val specify = listOf("specify", "specify", "specify", "specify", "specify")

    /**
     * Opens the offer and its eligibility check. The form activity must be on top right after the
     * taps, with no waiting.
     */
    private fun com.dravafen.igglo.AppDriver.checkEligibility() {
        tap("view_profile_deposit_get_button")
        tap("Check eligibility")
        assertTrue(current is EditDepositActivity)
    }

    @Test
    fun offerEligibilityStatesAndTheFiveRows() {
        val email = "deposit-form-${UUID.randomUUID()}@example.fi"
        // Not yet identified: the offer leads through strong identification to the form.
        // No birth date: the credit check can't be made
        val driver = atDepositCard(email, birthDate = null, identified = false)
        assertEquals("Replace your rent deposit for €1.99 a month", driver.text(R.id.get_deposit_title_view))
        driver.run("tap:view_profile_deposit_get_button; tap:Check eligibility")
        driver.until { driver.current is EditDepositActivity }
        // Going through the offer leaves the profile marked as strongly authenticated, even though
        // the check that follows fails.
        assertEquals(YesNoUnknown.YES, ProfileManager.currentProfile.securely_authenticated)
        driver.until { "Eligibility check failed" in driver.texts() }
        assertTrue(driver.texts().contains(driver.current.getString(R.string.deposit_eligibility_error_bisnode_body)))

        // Under age: not eligible, and no form
        driver.tap("edit_deposit_button_close")
        // A birth date seventeen years back, which the check reports as not eligible.
        IggloServer.start().setProfile(email, mapOf("birth_date" to LocalDate.now().minusYears(17).toString()))
        driver.checkEligibility()
        driver.until { "You are not eligible" in driver.texts() }
        // The payment button's label is absent, so no form was opened.
        assertFalse(driver.texts().contains("Select payment"))

        // Of age, after the cached answer is dropped (the profile's reset does so)
        driver.tap("edit_deposit_button_close")
        IggloServer.start().setProfile(email, mapOf("birth_date" to "1990-05-05"))
        DepositManager.checkEligibility(driver.current.applicationContext)
        // The wait ends once the cached eligibility's expiry key is gone from the preferences, so
        // the next check goes to the server with the new birth date.
        driver.until { !app.extensions.PrefsManager.getPrefs().contains("ELIGIBILITY_STATUS_VALID_TILL") }
        driver.checkEligibility()
        driver.until { "You are eligible" in driver.texts() }
        assertEquals(specify, driver.rowActions())
        val submit = driver.current.findViewById<Button>(R.id.edit_deposit_button_payment_selection)
        // Kept disabled while any row is still to be specified.
        assertFalse(submit.isEnabled)

        // Tenant: a wrong email shows its error; without a phone number the dialog can't be saved
        driver.run("tap:your contact details; type:tenant_email_input=anna@example")
        assertTrue(driver.dialogView<IggloFancyInput>(R.id.tenant_email_input).hasError)
        driver.run("type:tenant_email_input=anna@example.com")
        assertFalse(driver.dialogView<IggloFancyInput>(R.id.tenant_email_input).hasError)
        // Save stays disabled with a valid email until a phone number is typed.
        assertFalse(driver.dialogView<Button>(R.id.save_button).isEnabled)
        driver.run("type:tenant_phone_number_input=0401234567; tap:Save")
        assertEquals("edit", driver.rowActions()[0])

        // Landlord: a blank name, a wrong email
        driver.run("tap:landlord; type:landlord_email_input=lars; type:landlord_phone_number_input=0409876543")
        assertTrue(driver.dialogView<IggloFancyInput>(R.id.landlord_email_input).hasError)
        assertFalse(driver.dialogView<Button>(R.id.save_button).isEnabled)
        driver.run("type:landlord_email_input=lars@example.com")
        // A valid email and phone number are still not enough while the landlord's name is blank.
        assertFalse(driver.dialogView<Button>(R.id.save_button).isEnabled)
        driver.run("type:landlord_name_input=Lars Landlord; tap:Save")
        assertEquals("edit", driver.rowActions()[1])

        // Address and rent: saved empty or zero, the row stays to be specified
        driver.run("tap:address; type:address_input=   ; tap:Save; tap:monthly rent; type:amount_per_month=0; tap:Save")
        // An address of only spaces and a rent of 0 are saved but don't count, so those two rows
        // stay at specify.
        assertEquals(listOf("edit", "edit", "specify", "specify", "specify"), driver.rowActions())
        driver.run("tap:address; type:address_input=Fredrikinkatu 30 B 14; tap:Save; tap:monthly rent; type:amount_per_month=850; tap:Save")
        assertEquals(listOf("edit", "edit", "edit", "edit", "specify"), driver.rowActions())

        // Lease start: the field opens its picker, which today's date fills
        driver.run("tap:lease start date; tap:date_input")
        // The latest shown dialog is the date picker, and it opens on today's day of the month.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(LocalDate.now().dayOfMonth, picker.datePicker.dayOfMonth)
        val start = LocalDate.now().plusMonths(1)
        driver.run("date:$start; tap:OK; tap:Save")
        assertEquals(listOf("edit", "edit", "edit", "edit", "edit"), driver.rowActions())
        // The saved start time is turned into a date at UTC, so it must equal the picked date in
        // that zone.
        assertEquals(start, DepositManager.editSubject.value!!.lease_start_time!!.toInstant().atZone(java.time.ZoneOffset.UTC).toLocalDate())

        // All rows valid, and the insurance box
        assertFalse(submit.isEnabled)
        // With all five rows at edit, submit stays disabled until the insurance box is ticked.
        driver.tap("i_have_home_insurance")
        assertTrue(submit.isEnabled)
    }
}

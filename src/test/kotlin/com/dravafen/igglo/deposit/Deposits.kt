package com.dravafen.igglo.deposit

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.logIn
import com.dravafen.igglo.accounts.startedWithAccount
import com.dravafen.igglo.accounts.shows
import com.dravafen.igglo.view.depositEditView.DepositEntryListingView
import org.junit.Assert.assertTrue
import stubs.server.IggloServer
import java.util.UUID

/**
 * An account whose email the server has confirmed (and, unless told otherwise, whose identity it
 * has checked), logged in from the profile page, with the deposit card opened.
 */
internal fun atDepositCard(email: String = "deposit-${UUID.randomUUID()}@example.fi", birthDate: String? = "1990-05-05", identified: Boolean = true): AppDriver {
    val driver = startedWithAccount(email)
    val server = IggloServer.start()
    server.setProfile(email, mapOf("status" to "ACTIVE", "securely_authenticated" to if (identified) "YES" else "NO"))
    if (birthDate != null) server.setProfile(email, mapOf("birth_date" to birthDate))
    driver.run("tap:main_map_profile_switch; wait:1")
    driver.logIn(email)
    driver.tap("Rent deposit")
    driver.until { driver.shows(R.id.view_profile_deposit_get_button) || driver.shows(R.id.details_cta) }
    return driver
}

/** A text of the screen by its view's id (on the screen or below its fold). */
internal fun AppDriver.text(id: Int): String = current.findViewById<android.widget.TextView>(id).text.toString()

/** Waits, in real time too, until the condition holds (answers and timers run on other threads). */
internal fun AppDriver.until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < end) settle(0.2)
    assertTrue("waited in vain on ${current.javaClass.simpleName}: ${texts()}", condition())
}

/** A view of the dialog on top (the form's editing dialogs). */
internal fun <T : View> AppDriver.dialogView(id: Int): T =
    (current as FragmentActivity).supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }
        .filterIsInstance<DialogFragment>().last().requireView().findViewById(id)

/** The action of each form row: "specify" until its value is valid, then "edit". */
internal fun AppDriver.rowActions(): List<String> {
    val rows = current.findViewById<DepositEntryListingView>(R.id.edit_deposit_entries)
    return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<android.widget.TextView>(R.id.edit_dialog_entry_edit_text).text.toString() }
}

/** Fills the five rows as a user does. */
internal fun AppDriver.fillForm() = run(
    "tap:your contact details; type:tenant_email_input=anna@example.com; type:tenant_phone_number_input=0401234567; tap:Save; " +
    "tap:landlord; type:landlord_name_input=Lars Landlord; type:landlord_email_input=lars@example.com; type:landlord_phone_number_input=0409876543; tap:Save; " +
    "tap:address; type:address_input=Fredrikinkatu 30 B 14; tap:Save; tap:monthly rent; type:amount_per_month=850; tap:Save; " +
    "tap:lease start date; tap:date_input; tap:OK; tap:Save; tap:i_have_home_insurance")

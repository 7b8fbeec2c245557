package com.dravafen.igglo.profile

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import app.extensions.ProfileManager
import app.extensions.RestClient
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.atLoginPage
import com.dravafen.igglo.accounts.logIn
import com.dravafen.igglo.accounts.register
import com.dravafen.igglo.accounts.shows
import com.dravafen.igglo.accounts.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

/** The profile page's name-and-photo card and the rental history, and how they count in completeness. */
@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProfileCardsTest {
    private fun AppDriver.completeness() =
        current.findViewById<TextView>(R.id.profile_name_and_photo_completion_number).text.toString().removeSuffix("%").toInt()

    @Test
    fun rentalHistoryAndFirstTimeMoverShowOnCardsAndCountInCompleteness() {
        val d = atLoginPage()
        register("card@example.com")
        d.logIn("card@example.com")
        d.waitFor { d.shows(R.id.profile_name_and_photo_send_profile_button) }
        // The name-and-photo card stacks its parts: none is pushed off the screen
        for (id in listOf(R.id.profile_name_and_photo_completion_number, R.id.profile_name_and_photo_progress_bar,
                R.id.profile_name_and_photo_send_profile_button)) {
            assertTrue(d.current.findViewById<View>(id).getGlobalVisibleRect(Rect()))
        }
        val before = d.completeness()

        // With no history, the first-time-mover answer counts
        d.run("tap:Rental history; wait:1; tap:first_time_mover_yes; wait:2")
        assertEquals(before + 10, d.completeness())
        assertTrue(RestClient.api.getProfile().blockingGet().first_time_mover)

        // An added home shows on the card, counts instead of the answer, and resets it
        d.run("tap:Add a previous home; wait:1; type:dialog_edit_rental_history_address=Mannerheimintie 1; " +
            "type:dialog_edit_rental_history_postal_code=00100; type:dialog_edit_rental_history_city=Helsinki; " +
            "tap:dialog_edit_rental_history_country_button; wait:1; type:dialog_country_selection_filter_edit_text=Finland; " +
            "tap:Finland; wait:1; tap:dialog_edit_rental_history_from_date_input; tap:OK; " +
            "tap:dialog_edit_rental_history_current_checkbox; tap:save_button; wait:2")
        assertTrue(d.texts().contains("Mannerheimintie 1"))
        assertEquals(before + 10, d.completeness())
        assertFalse(ProfileManager.currentProfile.first_time_mover)

        // Edited, the card shows the new address
        d.run("tap:Mannerheimintie 1; wait:1; type:dialog_edit_rental_history_address=Aleksanterinkatu 2; tap:save_button; wait:2")
        assertTrue(d.texts().contains("Aleksanterinkatu 2"))
        assertFalse(d.texts().contains("Mannerheimintie 1"))
        assertEquals("Aleksanterinkatu 2", RestClient.api.getRentalHistory().blockingGet().single().address)

        // Deleted, it leaves the card and the completeness
        d.run("tap:Aleksanterinkatu 2; wait:1; tap:dialog_edit_rental_history_delete_button; wait:1; tap:Delete; wait:2")
        assertFalse(d.texts().contains("Aleksanterinkatu 2"))
        assertEquals(before, d.completeness())
        assertTrue(RestClient.api.getRentalHistory().blockingGet().isEmpty())
    }
}

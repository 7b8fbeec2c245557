package com.dravafen.igglo.profile

import android.graphics.BitmapFactory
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
import com.dravafen.igglo.view.ExpandableCard
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import stubs.server.IggloServer
import java.io.File
import java.net.URL

/**
 * The profile page's name-and-photo card, the rental history and the photo, and how they count in
 * completeness; the promotion cards.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProfileCardsTest {
    private fun AppDriver.completeness() =
        current.findViewById<TextView>(R.id.profile_name_and_photo_completion_number).text.toString().removeSuffix("%").toInt()

    @Test
    fun rentalHistoryAndFirstTimeMoverShowOnCardsAndCountInCompleteness() {
        val d = atLoginPage()
        register("card@example.com")
        // With the personal details that the edit page asks for
        IggloServer.start().setProfile("card@example.com", mapOf("gender" to "FEMALE", "birth_date" to "1990-05-05"))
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
        d.waitFor { d.completeness() == before + 10 }
        assertEquals(before + 10, d.completeness())
        assertTrue(RestClient.api.getProfile().blockingGet().first_time_mover)

        // An added home shows on the card, counts instead of the answer, and resets it
        d.run("tap:Add a previous home; wait:1; type:dialog_edit_rental_history_address=Mannerheimintie 1; " +
            "type:dialog_edit_rental_history_postal_code=00100; type:dialog_edit_rental_history_city=Helsinki; " +
            "tap:dialog_edit_rental_history_country_button; wait:1; type:dialog_country_selection_filter_edit_text=Finl; " +
            "tap:Finland; wait:1; tap:dialog_edit_rental_history_from_date_input; tap:OK; " +
            "tap:dialog_edit_rental_history_current_checkbox; tap:save_button; wait:2")
        d.waitFor { d.texts().contains("Mannerheimintie 1") && !ProfileManager.currentProfile.first_time_mover }
        assertTrue(d.texts().contains("Mannerheimintie 1"))
        assertEquals(before + 10, d.completeness())
        assertFalse(ProfileManager.currentProfile.first_time_mover)

        // Edited, the card shows the new address
        d.run("tap:Mannerheimintie 1; wait:1; type:dialog_edit_rental_history_address=Aleksanterinkatu 2; tap:save_button; wait:2")
        d.waitFor { d.texts().contains("Aleksanterinkatu 2") }
        assertTrue(d.texts().contains("Aleksanterinkatu 2"))
        assertFalse(d.texts().contains("Mannerheimintie 1"))
        assertEquals("Aleksanterinkatu 2" to "FI", RestClient.api.getRentalHistory().blockingGet().single().let { it.address to it.country })

        // Deleted, it leaves the card and the completeness
        d.run("tap:Aleksanterinkatu 2; wait:1; tap:dialog_edit_rental_history_delete_button; wait:1; tap:Delete; wait:2")
        d.waitFor { d.completeness() == before }
        assertFalse(d.texts().contains("Aleksanterinkatu 2"))
        assertEquals(before, d.completeness())
        assertTrue(RestClient.api.getRentalHistory().blockingGet().isEmpty())

        // A photo picked in the gallery on the edit page is cropped, scaled and uploaded: the server
        // keeps it, and the card shows it and counts it
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(IggloServer::class.java.getResourceAsStream("images/home-1.jpg")!!.readBytes()) }
        d.run("tap:profile_name_and_photo_photo; wait:1; tap:profilePhotoButton; pick:$photo; wait:1; tap:next_screen_button; wait:1; tap:next_screen_button; wait:3; tap:OK; wait:2")
        val image = d.current.findViewById<SimpleDraweeView>(R.id.profile_name_and_photo_image)
        d.waitFor { image.hierarchy.hasImage() }
        assertTrue(image.hierarchy.hasImage())
        assertEquals(before + 10, d.completeness())
        val kept = URL(ProfileManager.currentProfile.image.toString()).readBytes()
        assertNotNull(BitmapFactory.decodeByteArray(kept, 0, kept.size))

        // A #trio link scrolls to the Trio card, opened; its button opens its page
        d.open("https://rentals.example/tenant_profile#trio")
        d.waitFor { d.current.findViewById<View>(R.id.trio)?.let { (it as ExpandableCard).expanded && it.getGlobalVisibleRect(Rect()) } == true }
        assertTrue(d.current.findViewById<ExpandableCard>(R.id.trio).getGlobalVisibleRect(Rect()))
        d.tap("Read more")
        assertEquals("https://promo.example/trio/", shadowOf(d.current.application).nextStartedActivity.dataString)

        // The credit check's card shows the price, served in cents; its button opens its page
        d.tap("Credit check")
        d.waitFor { "Check my credit for €9.90" in d.texts() }
        assertTrue("Check my credit for €9.90" in d.texts())
        d.tap("check_button")
        assertEquals("https://rental-service.example/rent/fi-fi/creditCheck", shadowOf(d.current.application).nextStartedActivity.dataString)
    }
}

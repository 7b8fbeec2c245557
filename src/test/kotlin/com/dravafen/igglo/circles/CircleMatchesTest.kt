/*
 * Follows a new circle's single matching apartment through the app. It checks the match count on
 * the circle page and in the notification, the listing with its address, description and photo
 * viewer, a report sent to the server, and a message thread with the apartment's owner.
 * atNewCirclePage sets up a registered user whose circle has the standard criteria. The server is
 * read for reports, and OtherClient logs in as the owner to read the thread from their side. All
 * steps run in order on one driver, and each waits for its screen or data before asserting.
 */
package com.dravafen.igglo.circles

import android.widget.TextView
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.OtherClient
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.ListingActivity
import com.dravafen.igglo.activity.MessageThreadViewActivity
import com.dravafen.igglo.activity.PhotoViewActivity
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import stubs.server.IggloServer

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleMatchesTest {
    /**
     * True once any report the server has received targets the listing's id. The server is reached
     * through IggloServer.start() on each call.
     */
    private fun reported() = IggloServer.start().reports().any { it["target_id"] == "7d1c2a10-0000-4000-8000-000000000006" }

    @Test
    fun matchOpensListingPhotosReportAndLandlord() {
        val driver = atNewCirclePage("circles.matches@example.fi")
        // The one apartment of the data set in the circle that meets its criteria
        driver.see("1 home available in your circle")
        // The notification text names the circle, read back from the server, so it holds whatever
        // name the circle got when it was added.
        assertEquals("1 home matches ${searches().single().name}", RestClient.apiClient.getNotifications().blockingGet().single().text)
        driver.tap("match_carousel_touch_area")
        driver.waitFor { driver.current is ListingActivity }
        // Below its photos
        val address = { driver.current.findViewById<TextView>(R.id.listing_address)?.text?.toString() }
        // The listing's text loads after the activity opens, so the address is polled through a
        // lambda that looks the view up again on each call. The view may still be absent at first,
        // which is why the calls are null-safe.
        driver.waitFor { address() == "Pakilantie 61 A 3, Helsinki" }
        assertEquals("Pakilantie 61 A 3, Helsinki", address())
        assertEquals("Two rooms with a glazed balcony, near the map's centre.",
            driver.current.findViewById<TextView>(R.id.listing_description).text.toString())

        driver.tap("image_carousel")
        assertTrue(driver.current is PhotoViewActivity)
        // Back from the full-screen photo viewer returns to the listing, where the report button
        // is.
        driver.back()

        driver.run("tap:report_button; type:Describe the problem=Not for rent any more")
        driver.tap(driver.current.getString(R.string.generic_button_report))
        // The report is sent asynchronously, so the test waits until the server holds it. If it
        // never arrives, the assertion's message prints all reports received.
        driver.waitFor { reported() }
        assertTrue(IggloServer.start().reports().toString(), reported())

        // Message the landlord: the offered apartment came with a thread from its owner, a user of
        // the server, which the reply goes into and the owner reads on their own device.
        driver.tap("contact_button")
        assertTrue(driver.current is MessageThreadViewActivity)
        driver.see("Aino Virtanen")
        driver.see("Pakilantie 61 A 3, Helsinki matches your circle")
        // The system message shows the bundled avatar.
        val avatar = driver.current.findViewById<SimpleDraweeView>(R.id.profile_image)
        // The avatar's image loads after the view exists, so hasImage is polled before the
        // assertion.
        driver.waitFor { avatar.hierarchy.hasImage() }
        assertTrue(avatar.hierarchy.hasImage())
        driver.run("type:message_edit_text=Is the balcony glazed?; tap:send_message_button")
        driver.see("Is the balcony glazed?")
        // The owner's own client reads the thread from the server. single() requires the owner to
        // have exactly one thread, and its last message must be the reply just sent.
        assertEquals("Is the balcony glazed?", OtherClient("aino.virtanen@example.fi", "landlord1").threads().single().last())
    }
}

/*
 * Deep links are checked in two ways. The first test drives a running app. While logged out, a
 * property link goes to the login screen and then, after logIn, to the listing. With a circle
 * created over the flat, the listing's map must place all three matching homes on screen. A short
 * link with property_id must open the listing, a search link the search entry screen, and an
 * unknown path type the main screen. The second test builds IggloDeepLink values directly and
 * checks validity, type resolution, fragment targets and actions without any screen.
 */
package com.dravafen.igglo.links

import android.net.Uri
import app.extensions.RestClient
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.logIn
import com.dravafen.igglo.accounts.startedWithAccount
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.ListingActivity
import com.dravafen.igglo.activity.LoginActivity
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.IggloDeepLink
import com.dravafen.igglo.internals.SearchManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.util.UUID

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LinksTest {
    /**
     * Written in UUID v4 form, which linkParsing shows a property id needs for the link to be
     * valid.
     */
    private val flat = "7d1c2a10-0000-4000-8000-000000000001"

    /**
     * Waits for an instance of the class, then asserts the exact class, so a subclass of the
     * expected screen would still fail.
     */
    private fun AppDriver.reaches(screen: Class<*>) {
        waitFor { screen.isInstance(current) }
        assertEquals(screen, current.javaClass)
    }

    @Test
    fun linksOpenTheirScreensAndOneOpenedLoggedOutAfterLogin() {
        val email = "links-${UUID.randomUUID()}@example.fi"
        val driver = startedWithAccount(email)

        // Logged out, the link waits for the login, then opens.
        driver.open("https://rentals.example/property/$flat")
        driver.reaches(LoginActivity::class.java)
        driver.logIn(email)
        driver.reaches(ListingActivity::class.java)
        driver.back()

        // A circle over the flat, so that the listing is one of the user's matches.
        SearchManager.editDraft { it.copy(name = "Centre", latitude = 60.1699, longitude = 24.9384, radius = 3000) }
        // The circle is saved through the API rather than the UI; its id is reused below to build
        // the search link, and the !! fails the test if the server returns none.
        val circle = RestClient.api.createSearch(SearchManager.draft.value!!.get()).blockingGet().search.search_id!!
        // The server's single notification confirms that the circle covers three homes, which the
        // marker count below depends on.
        assertEquals("3 homes match Centre", RestClient.apiClient.getNotifications().blockingGet().single().text)
        driver.open("https://rentals.example/property/$flat")
        driver.reaches(ListingActivity::class.java)
        // The map frames all three homes of the circle.
        val mapFragment = (driver.current as ListingActivity).supportFragmentManager.findFragmentById(R.id.map_view) as SupportMapFragment
        var map: GoogleMap? = null
        // The map arrives through a callback, so map stays null until then; waiting on the marker
        // count covers both the callback and the placing of markers.
        mapFragment.getMapAsync { map = it }
        driver.waitFor { map?.markers?.size == 3 }
        val onScreen = map!!.markers.map { map!!.projection.toScreenLocation(it.position) }
        // Each marker's screen point must lie within 0..width and 0..height of the map view,
        // bounds included; the point list is the failure message.
        assertTrue(onScreen.toString(), onScreen.all { it.x in 0..mapFragment.requireView().width && it.y in 0..mapFragment.requireView().height })
        driver.open("https://link.rentals.example/a1?property_id=$flat")
        driver.reaches(ListingActivity::class.java)
        driver.open("https://rentals.example/search/$circle")
        driver.reaches(SearchEntryActivity::class.java)
        driver.open("https://rentals.example/nothing/$circle")
        // A path type the parser cannot resolve falls back to the main screen.
        driver.reaches(MainActivity::class.java)
    }

    @Test
    fun linkParsing() {
        val id = UUID.randomUUID().toString()
        fun link(url: String) = IggloDeepLink(uri = Uri.parse(url))
        assertTrue(link("https://rentals.example/property/$id").isValid)
        // An upper-case host and path segment still resolve to the lower-case type "property".
        assertEquals("property", link("https://STAGING.example/Property/$id").resolveLinkType())
        assertFalse("an id must be a UUID v4", link("https://rentals.example/property/1234").isValid)
        assertFalse("unknown host", link("https://example.com/property/$id").isValid)
        assertTrue("profile and deposit need no id", link("https://rentals.example/tenant_profile#history").isValid)
        // The URI fragment selects a named target or action.
        assertEquals("HISTORY", link("https://rentals.example/tenant_profile#history").target?.name)
        assertEquals("CHANGE_PAYMENT_METHOD", link("https://rentals.example/deposit#card").action?.name)
        assertTrue(link("https://rentals.example/nothing/$id").isUnresolved)
        // Built from a type and an id alone, with no URI.
        assertTrue("an explicit type is valid alone", IggloDeepLink(linkType = "search", targetId = id).isValid)
    }
}

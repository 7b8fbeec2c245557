/*
 * Follows one search circle from creation to deletion. A new account has one circle, so the first
 * create leaves zero and a second create is refused. The circle matches three properties, and
 * editing rooms and rent narrows that to one. Extending with no circle left is refused, and
 * deleting the running circle returns it.
 */
package com.dravafen.igglo.api

import app.extensions.MatchManager
import app.extensions.ProfileManager
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.internals.NoCirclesAvailableException
import com.dravafen.igglo.internals.SearchManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SearchesTest {
    /**
     * Builds a property id ending in the digit n; only n from 0 to 9 keeps the id at its fixed
     * length.
     */
    private fun home(n: Int) = "7d1c2a10-0000-4000-8000-00000000000$n"

    @Test
    fun circlesMatchesEditsAndDeletion() {
        Session.start()
        Session.signUp()
        // As MapViewFragment creates a circle from the draft: it uses the one circle a new account has.
        SearchManager.editDraft { it.copy(name = "Centre", latitude = 60.1699, longitude = 24.9384, radius = 3000) }
        val created = RestClient.api.createSearch(SearchManager.draft.value!!.get()).blockingGet()
        assertEquals(0, created.available_circles)
        assertTrue(Session.error { RestClient.api.createSearch(SearchManager.draft.value!!.get()).blockingGet() } is NoCirclesAvailableException)
        val id = created.search.search_id!!
        assertEquals(listOf(id), SearchManager.fetchSearches(refresh = true).blockingGet().map { it.search_id })
        assertEquals(setOf(home(1), home(2), home(3)), MatchManager.fetchMatches().blockingGet().map { it.property_id }.toSet())

        // Editing the criteria narrows the matches to the two-room flat under 1200.
        SearchManager.saveSearch(created.search.copy(apartment_types = listOf(2, 3), monthly_rent = 1200))
        // saveSearch is not awaited, so the cached list is polled until the rent change shows.
        Session.until({ SearchManager.searches.value!!.first { it.search_id == id }.monthly_rent }) { it == 1200 }
        assertEquals(listOf(home(1)), MatchManager.fetchMatches().blockingGet().map { it.property_id })
        assertEquals(listOf(home(1)), MatchManager.matches().blockingFirst().map { it.property_id })
        MatchManager.markAsShown(home(1))
        // markAsShown is fire-and-forget, so the match is refetched until notification_shown is
        // true.
        assertTrue(Session.until({ MatchManager.fetchMatches().blockingGet().single().notification_shown }) { it })

        // Extending needs a circle too; deleting a running circle hands it back.
        assertTrue(Session.error { SearchManager.fetchSearch(id).blockingGet() } is NoCirclesAvailableException)
        // The delete response already carries the returned circle, and the refreshed profile must
        // agree with it.
        assertEquals(1, RestClient.api.deleteSearch(id).blockingGet().available_circles)
        SearchManager.removeSearch(id)
        assertEquals(1, ProfileManager.refreshProfile().blockingGet().available_circles)
        assertEquals(0, SearchManager.fetchSearches(refresh = true).blockingGet().size)
    }
}

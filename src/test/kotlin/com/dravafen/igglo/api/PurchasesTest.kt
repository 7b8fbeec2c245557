/*
 * A purchase receipt the server does not accept must be refused with an ordinary API error. The
 * test then claims reward circles from a campaign link. claim opens a Branch session with that
 * link and waits for one of claimCampaign's three callbacks. A campaign is granted once: later
 * claims in the same session report none, and after a new login the server refuses it. Creating
 * and then extending a search uses up two of the three circles won.
 */
package com.dravafen.igglo.api

import androidx.activity.ComponentActivity
import app.extensions.CampaignManager
import app.extensions.LoginManager
import app.extensions.ProfileManager
import app.extensions.ReferringCampaign
import app.extensions.RestClient
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.internals.ApiException
import com.dravafen.igglo.internals.PurchaseAlreadyConfirmedException
import com.dravafen.igglo.internals.PurchaseReceipt
import com.dravafen.igglo.internals.PurchaseReceiptGoogle
import com.dravafen.igglo.internals.SearchManager
import android.net.Uri
import io.branch.referral.Branch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PurchasesTest {
    /** Claims the campaign of the Branch link the app was opened with; "claimed", "refused" or "none". */
    private fun claim(activity: ComponentActivity, campaignId: String): String {
        // The campaign id travels as a query parameter of the link the session is initialised
        // with.
        Branch.sessionBuilder(activity).withData(Uri.parse("https://link.rentals.example/c?campaign_id=$campaignId")).init()
        var outcome: String? = null
        CampaignManager.claimCampaign(activity, activity, { _: ReferringCampaign -> outcome = "claimed" },
            { _: ReferringCampaign? -> outcome = "refused" }, { outcome = "none" })
        // Polls for up to five seconds for a callback; the !! throws if none arrived in that time.
        return Session.until({ outcome }) { it != null }!!
    }

    @Test
    fun receiptsRefusedRewardClaimedOncePerCampaign() {
        Session.start()
        val email = Session.signUp()
        val receipt = PurchaseReceipt(receipt = PurchaseReceiptGoogle("""{"productId":"circle_1"}""", "sig"))
        val refused = Session.error { RestClient.apiClient.submitPurchaseReceipt(receipt).blockingGet() }
        // Must be a general ApiException, not the already-confirmed kind.
        assertTrue(refused is ApiException && refused !is PurchaseAlreadyConfirmedException)

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertEquals("claimed", claim(activity, "friend"))
        // The claimed campaign grants three circles, polled because the profile updates after the
        // callback.
        assertEquals(3, Session.until({ ProfileManager.currentProfile.available_circles }) { it == 3 })
        assertEquals("a claimed campaign is not claimed again", "none", claim(activity, "friend"))
        // A new session forgets what was claimed; the server refuses the second claim, and the app then marks it claimed.
        Session.awaitOnMain(LoginManager.logOut())
        LoginManager.loginWithEmail(email, Session.PASSWORD).blockingAwait()
        assertEquals("refused", claim(activity, "friend"))
        assertEquals("refused", claim(activity, "no-such-campaign"))
        // Both refused campaigns are still recorded as claimed.
        assertEquals(setOf("friend", "no-such-campaign"), CampaignManager.claimedCampaigns)
        assertEquals(3, ProfileManager.refreshProfile().blockingGet().available_circles)

        // The circles won extend a circle, as SearchEntryFragment does after a purchase.
        SearchManager.editDraft { it.copy(name = "Kallio", latitude = 60.1841, longitude = 24.951, radius = 1000) }
        val created = RestClient.api.createSearch(SearchManager.draft.value!!.get()).blockingGet()
        SearchManager.fetchSearches(refresh = true).blockingGet()
        val extended = SearchManager.fetchSearch(created.search.search_id!!).blockingGet()
        assertTrue(extended.expires!!.after(created.search.expires))
        // Creating the search used one circle and extending it another, so three become one.
        assertEquals(1, ProfileManager.currentProfile.available_circles)
    }
}

/*
 * One test follows a campaign link from opening to reward. A logged-in account opens a link
 * carrying a campaign id, title and text, then adds a circle, and the reward dialog must show that
 * title and text while the profile's available circles reach 2. A second circle must not claim
 * again, so the claimed set stays at the one campaign. A link naming a campaign the server does
 * not know must make the next circle end in the claim-failed dialog. Each circle is followed by
 * backToMap, which waits for the search entry screen before pressing back.
 */
package com.dravafen.igglo.links

import app.extensions.CampaignManager
import app.extensions.ProfileManager
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.startedWithAccount
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.LeaseType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Calendar
import java.util.UUID

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the host's circle reveal runs on native graphics, as in the start
class CampaignTest {
    /** Adds a circle on the map as a user does (the criteria as their dialogs set them), then closes "Circle added". */
    private fun AppDriver.addCircle() {
        run("tap:fab; wait:2; tap:fab; wait:1")
        // The criteria go straight into the search draft between opening the flow and submitting
        // it, so nextButton sends exactly these values.
        SearchManager.editDraft {
            it.copy(apartment_types = listOf(2), features = emptyList(), rental_type = LeaseType.CONTINUOUS,
                period_start = Calendar.getInstance(), monthly_rent = 1500)
        }
        run("tap:nextButton")
        // The button label is read from resources, so the wait and tap match whatever the string
        // currently says.
        val great = current.getString(R.string.circle_added_dialog_button)
        waitFor { texts().contains(great) }
        tap(great)
    }

    private fun AppDriver.backToMap() {
        // The circle flow finishes asynchronously; the assert makes the test fail here, on the
        // screen check, if the wait ended without reaching it.
        waitFor { current is SearchEntryActivity }
        assertTrue(current is SearchEntryActivity)
        run("back; wait:1")
    }

    @Test
    fun branchLinkCampaignIsClaimedOnceAfterACircleIsAdded() {
        val driver = startedWithAccount("referred-${UUID.randomUUID()}@example.fi", loggedIn = true)
        driver.open("https://link.rentals.example/r1?campaign_id=friend&campaign_title=A gift from a friend&campaign_text=Two circles")
        driver.run("tap:main_map_profile_switch; wait:1")

        driver.addCircle()
        driver.waitFor { driver.texts().contains("A gift from a friend") }
        assertTrue(driver.texts().contains("Two circles"))
        // The profile picks up the reward asynchronously after the claim, so the circle count is
        // awaited before it is asserted.
        driver.waitFor { ProfileManager.currentProfile.available_circles == 2 }
        assertEquals(2, ProfileManager.currentProfile.available_circles)
        driver.tap(driver.current.getString(R.string.generic_button_ok))
        driver.backToMap()

        // Claimed once: the next circle opens its page with no reward.
        driver.addCircle()
        driver.backToMap()
        // Only "friend" is recorded after two circles, so the second circle claimed nothing new.
        assertEquals(setOf("friend"), CampaignManager.claimedCampaigns)

        // A campaign that the server does not know fails.
        driver.open("https://link.rentals.example/r2?campaign_id=no-such-campaign")
        // The unknown campaign is claimed only when a circle is added, so the failure dialog is
        // expected after this call and not after the open.
        driver.addCircle()
        val failed = driver.current.getString(R.string.campaign_reward_claim_failed_dialog_title)
        driver.waitFor { driver.texts().contains(failed) }
        assertTrue(driver.texts().contains(failed))
    }
}

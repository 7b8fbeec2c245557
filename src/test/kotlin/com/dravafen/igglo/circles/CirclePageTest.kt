/*
 * Exercises the page of one new circle: changing its rent, moving it by dragging the map and by
 * searching a place name, extending it, and deleting it. Each change is checked on the server
 * through searches(), which must keep returning exactly one circle until the delete. A system
 * property shortening new circles' lifetime is set before the circle is made. The finally block
 * clears it, so later tests in the same JVM don't see it.
 */
package com.dravafen.igglo.circles

import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.ClaimParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CirclePageTest {
    @Test
    fun circlePageEditsExtendsAndDeletes() {
        // The stand-in's setting: new circles last five days, so that they can be extended
        System.setProperty("igglo.circle.days", "5")
        try {
            val driver = atNewCirclePage("circles.page@example.fi")
            // A circle to extend with
            RestClient.api.claimRewards(ClaimParameters("welcome")).blockingGet()

            // The rent chip is labelled with the criteria's 1200, so it is tapped by that text to
            // open the price dialog.
            driver.run("tap:1,200 €; type:price_input=1100; tap:apartment_price_confirm_button")
            // Saving goes to the server asynchronously, so the stored rent is polled before the
            // new label is looked for.
            driver.waitFor { searches().single().monthly_rent == 1100 }
            driver.see("1,100 €")

            driver.tap("edit_circle_location_button")
            // Leaving the location editor by its back button returns to the circle's page without
            // a change, which is why the latitude is only read after it.
            driver.tap("back_button")
            assertTrue(driver.current is SearchEntryActivity)
            val placed = searches().single().latitude
            driver.tap("edit_circle_location_button")
            // Dragging the map content down moves its centre north, so the saved latitude has to
            // grow. The wait below fails unless it ends up strictly above the earlier value.
            driver.drag("edit_circle_location_map", 0f, 150f)
            driver.tap("edit_circle_location_fab")
            driver.waitFor { driver.current is SearchEntryActivity && searches().single().latitude > placed }
            assertTrue(driver.current is SearchEntryActivity)
            assertTrue(searches().single().latitude > placed)
            // A place searched by name: the circle moves there, with its name
            driver.run("tap:edit_circle_location_button; tap:search_by_address_text; type:Search=Kallio; " +
                "tap:Kallio, Helsinki, Finland; tap:edit_circle_location_fab")
            // Both the screen and the stored name are waited on, because the move is saved
            // asynchronously after the editor closes.
            driver.waitFor { driver.current is SearchEntryActivity && searches().single().name == "Kallio" }
            assertTrue(searches().single().atKallio())

            // The expiry is read before extending, so the difference can be checked. For example,
            // an expiry five days away must end up 35 days away.
            val before = searches().single().expires!!.timeInMillis
            driver.tap("extend_circle_button")
            driver.tap(driver.current.getString(R.string.extend_circle_dialog_button))
            driver.see(driver.current.getString(R.string.circle_extension_confirmed_dialog_title))
            assertEquals(TimeUnit.DAYS.toMillis(30), searches().single().expires!!.timeInMillis - before)
            driver.tap(driver.current.getString(R.string.generic_button_ok))

            driver.tap("delete_circle_button")
            driver.tap(driver.current.getString(R.string.delete_circle_button_confirmation_confirm_button))
            driver.waitFor { driver.current is MainActivity }
            assertTrue(driver.current is MainActivity)
            // After the confirmed delete the user has no circles left on the server, and the app
            // is back on the map.
            assertTrue(searches().isEmpty())
        } finally {
            // Cleared in finally, so the setting is removed even when an assertion above fails.
            System.clearProperty("igglo.circle.days")
        }
    }
}

package com.dravafen.igglo.circles

import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.MainActivity
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.model.Search
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import search.summary.SearchSummary
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddCircleTest {
    @Test
    fun addCircleWithCriteriaLoggedIn() {
        val driver = onMapLoggedIn("circles.added@example.fi")
        // A place searched by name on the map; the criteria panel opens with its reveal, which ends
        driver.run("tap:search_name; type:Search=Kallio; tap:Kallio, Helsinki, Finland; tap:fab; wait:2; tap:fab; wait:1; tap:Add size; tap:2 rooms; type:min_area=80; type:max_area=60")
        // A minimum above the maximum can't be saved
        assertFalse(driver.dialogButton(R.id.save).isEnabled)
        driver.type("max_area", "90")
        assertTrue(driver.dialogButton(R.id.save).isEnabled)
        driver.tap("cancel")
        // The tenancy starts on a date picked in the lease dialog
        val start = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().apply { add(Calendar.DATE, 60) }.time)
        driver.run(CRITERIA.replace("tap:save_button", "tap:lease_date; date:$start; tap:OK; tap:save_button") + "; tap:nextButton")
        driver.see(driver.current.getString(R.string.circle_added_dialog_title))
        val search = searches().single()
        assertCriteria(search)
        assertTrue("${search.name} at ${search.latitude}, ${search.longitude}", search.atKallio())
        assertEquals(start, SimpleDateFormat("yyyy-MM-dd").format(search.period_start!!.time))

        // On the map, with its days left, back from the circle's page that the dialog opens
        driver.tap("Great")
        driver.waitFor { driver.current is SearchEntryActivity }
        driver.back()
        assertTrue(driver.current is MainActivity)
        val summary = SearchSummary(driver.current)
        driver.see(summary.daysLeft(search))

        // The texts of a circle's summary, and its name made unique among the user's circles
        assertEquals("30–80 m²", summary.summarize(Search(min_size = 30.0, max_size = 80.0)))
        assertEquals("0 days", summary.daysLeft(Search(expires = Calendar.getInstance().apply { add(Calendar.DATE, -2) })))
        assertEquals("1 days", summary.daysLeft(Search(expires = Calendar.getInstance().apply { add(Calendar.HOUR, 36) })))
        assertEquals("Pasila", SearchManager.makeUniqueName("Pasila", driver.current))
        assertEquals(driver.current.getString(R.string.map_view_duplicate_search_name_format)
            .replace("{0}", search.name).replace("{1}", "2"), SearchManager.makeUniqueName(search.name, driver.current))
    }
}

package com.dravafen.igglo.circles

import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.extensions.RestClient
import app.extensions.distanceTo
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.atLoginPage
import com.dravafen.igglo.accounts.logIn
import com.dravafen.igglo.accounts.register
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.SearchEntryActivity
import com.dravafen.igglo.model.LeaseType
import com.dravafen.igglo.model.Search
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** Size, features, lease and rent, as a user fills them in on a new circle's criteria panel. */
internal const val CRITERIA = "tap:Add size; tap:2 rooms; type:min_area=30; type:max_area=80; tap:save; tap:Add features; tap:Balcony; " +
    "tap:confirmButton; tap:Add tenancy; tap:radio_leasetype_continuous; tap:save_button; tap:Add monthly rent; " +
    "type:price_input=1200; tap:apartment_price_confirm_button"

/** The add button twice (a circle, then its criteria), the criteria, then activate. */
internal fun AppDriver.addCircle() = run("tap:fab; wait:2; tap:fab; wait:1; $CRITERIA; tap:nextButton")

internal fun AppDriver.see(text: String) {
    waitFor { texts().contains(text) }
    assertTrue("'$text' on ${current.javaClass.simpleName}: ${texts()}", texts().contains(text))
}

/** A new account, logged in through the login screen, on the map. */
internal fun onMapLoggedIn(email: String): AppDriver {
    val driver = atLoginPage()
    register(email)
    driver.logIn(email)
    driver.run("tap:main_map_profile_switch; wait:1")
    return driver
}

/** A new account's circle with the criteria, added on the map, and its page opened from the circle added dialog. */
internal fun atNewCirclePage(email: String): AppDriver = onMapLoggedIn(email).apply {
    addCircle()
    see(current.getString(R.string.circle_added_dialog_title))
    run("tap:Great")
    waitFor { current is SearchEntryActivity }
    assertTrue(current is SearchEntryActivity)
}

/** The logged-in user's circles on the server. */
internal fun searches(): List<Search> = RestClient.api.getSearches().blockingGet()

/** Named after Kallio, a place of the Places stand-in's list, and lying there. */
internal fun Search.atKallio() = name == "Kallio" && LatLng(latitude, longitude).distanceTo(LatLng(60.1841, 24.9497)) < 300f

internal fun assertCriteria(search: Search) {
    assertEquals(30.0, search.min_size!!, 0.0)
    assertEquals(80.0, search.max_size!!, 0.0)
    assertEquals(listOf("BALCONY"), search.features)
    assertEquals(LeaseType.CONTINUOUS, search.rental_type)
    assertEquals(1200, search.monthly_rent)
}

/** A button of the dialog on top (a dialog fragment of any depth). */
internal fun AppDriver.dialogButton(id: Int): Button {
    fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
    return all((current as FragmentActivity).supportFragmentManager).filterIsInstance<DialogFragment>()
        .mapNotNull { it.dialog?.findViewById<Button>(id) ?: it.view?.findViewById(id) }.last()
}

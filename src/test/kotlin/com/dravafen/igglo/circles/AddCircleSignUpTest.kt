/*
 * Drives a logged-out user through adding a circle with its criteria on the map, which brings up a
 * sign-up prompt, then through registering a new account. It then checks that the circle, with
 * those criteria, was saved on the server once the main screen is back. Location is denied first,
 * so the whole flow runs without a device location. The circle-added dialog only shows after the
 * account is created, and searches() reads the new user's circles.
 */
package com.dravafen.igglo.circles

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.atLoginPage
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddCircleSignUpTest {
    @Test
    fun draftSurvivesSignUp() {
        val driver = atLoginPage()
        // The first run's location request, denied: the map stays at its default place
        driver.run("permission:deny; tap:main_map_profile_switch; wait:1")
        // Checked against the current activity's context, so the deny step must already have been
        // applied before any circle is added.
        assertEquals(PackageManager.PERMISSION_DENIED, ContextCompat.checkSelfPermission(driver.current, Manifest.permission.ACCESS_FINE_LOCATION))
        driver.addCircle()
        driver.see(driver.current.getString(R.string.sign_up_dialog_title))
        // One script covers every registration screen. Each wait gives the next screen time to
        // open, and the last, longer wait lets the account be created before the main screen is
        // looked for.
        driver.run("tap:Sign up; wait:1; tap:create_account_button; wait:1; type:email_field=circles.signup@example.fi; wait:2; " +
            "type:password_field=secret123; tap:next_screen_button; wait:1; type:name_field=Cirkka Test; tap:next_screen_button; wait:1; " +
            "tap:gender_selection; tap:Female; tap:birthday_field; tap:OK; tap:accept_terms_check_box; tap:next_screen_button; wait:3")
        driver.waitFor { driver.current is MainActivity }
        driver.see(driver.current.getString(R.string.circle_added_dialog_title))
        // single() fails if the sign-up left no circle or made two, so the draft must have been
        // saved exactly once.
        assertCriteria(searches().single())
    }
}

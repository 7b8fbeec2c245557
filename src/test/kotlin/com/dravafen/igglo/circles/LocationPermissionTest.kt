/*
 * Starts the app from scratch with the server running, walks the intro screens, and allows
 * location at the first prompt. It checks that both fine and coarse location are granted and that
 * the app asked only once. Every line the driver prints is collected in a list, so permission
 * requests can be counted afterwards.
 */
package com.dravafen.igglo.circles

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import stubs.server.IggloServer

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LocationPermissionTest {
    private fun granted(driver: AppDriver, permission: String) =
        ContextCompat.checkSelfPermission(driver.current, permission) == PackageManager.PERMISSION_GRANTED

    @Test
    fun locationAllowedOnTheFirstRun() {
        IggloServer.start()
        val printed = ArrayList<String>()
        // The driver reports through this callback, and every printed line is kept for the count
        // at the end.
        val driver = AppDriver { printed.add(it) }.launch()
        driver.settle(4.0)
        driver.run("tap:Next; tap:Next; tap:Next; tap:Get started; permission:allow; wait:1")
        assertTrue(driver.current is MainActivity)
        assertTrue(granted(driver, Manifest.permission.ACCESS_FINE_LOCATION) && granted(driver, Manifest.permission.ACCESS_COARSE_LOCATION))
        // Allowed, the map goes on to the location and does not ask again
        driver.run("tap:main_map_profile_switch; tap:main_map_profile_switch; wait:1")
        // The map switch is toggled twice after the grant, yet exactly one printed line may start
        // with PERMISSION ASKED.
        assertEquals(1, printed.count { it.startsWith("PERMISSION ASKED") })
    }
}

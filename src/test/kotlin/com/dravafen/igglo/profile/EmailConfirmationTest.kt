/*
 * The confirmation of an email account is checked through the links the stub server prints.
 * Registering prints a first link; the user logs in and sharing the profile is refused while
 * unconfirmed. Resending prints a second, different link, and the server no longer serves the
 * first. Opening the second activates the account on the server, but the app's profile stays
 * UNVERIFIED until refreshProfile. Then sharing opens the preview screen, whose title must sit
 * right of its back button. printedWhile captures System.out around an action for mailedLink and
 * other tests.
 */
package com.dravafen.igglo.profile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.extensions.ProfileManager
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.atLoginPage
import com.dravafen.igglo.accounts.logIn
import com.dravafen.igglo.accounts.register
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.model.UserStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.PrintStream
import java.net.URL

/** The confirmation mail of an email account, as the server stand-in "sends" it (prints its link). */
@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class EmailConfirmationTest {
    @Test
    fun confirmationLinkActivatesEmailAccountAndResendReplacesIt() {
        val d = atLoginPage()
        val first = mailedLink { register("confirm@example.com") }
        d.logIn("confirm@example.com")
        d.run("tap:profile_name_and_photo_send_profile_button")
        assertTrue(d.texts().contains(d.current.getString(R.string.profile_share_link_not_validated)))
        d.run("tap:OK")

        val second = mailedLink { RestClient.api.resendValidation("confirm@example.com").blockingGet() }
        assertNotEquals(first, second)
        // Reading the first link throws FileNotFoundException, so the resend made the old link
        // unusable.
        assertTrue(runCatching { URL(first).readText() }.exceptionOrNull() is FileNotFoundException)
        URL(second).readText()
        // The app still holds the status fetched at login; opening the link changed only the
        // server side.
        assertEquals(UserStatus.UNVERIFIED, ProfileManager.currentProfile.status)
        ProfileManager.refreshProfile()
        d.waitFor { ProfileManager.currentProfile.status == UserStatus.ACTIVE }
        d.run("tap:profile_name_and_photo_send_profile_button; wait:1")
        assertEquals("ShareProfilePreviewActivity", d.current.javaClass.simpleName)
        // Its title beside the back button
        val toolbar = d.current.findViewById<ViewGroup>(R.id.link_preview_toolbar)
        // The toolbar's first TextView child is taken as its title.
        val title = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is TextView }
        // Beside means the title's left edge is at or past the back button's right edge, so the
        // two do not overlap.
        assertTrue(title.left >= d.current.findViewById<View>(R.id.button_back).right)
    }

    /** The confirmation link that the server stand-in "mails" (prints) while the action runs. */
    private fun mailedLink(action: () -> Unit): String =
        Regex("confirm your email address: (\\S+)").find(printedWhile(action))!!.groupValues[1]
}

/** What is printed (by the server stand-in or the driver) while the action runs. */
internal fun printedWhile(action: () -> Unit): String {
    // System.out is global, so output from any thread during the action is captured.
    val printed = ByteArrayOutputStream()
    val out = System.out
    // Auto-flush pushes each println into the buffer as soon as it is printed.
    System.setOut(PrintStream(printed, true))
    try {
        action()
    } finally {
        System.setOut(out)
    }
    // The captured text is echoed to the real stream, so it still appears in the test output.
    return printed.toString().also { out.print(it) }
}

/*
 * One test follows pushes from login to logout. After login, the stub server must hold the
 * driver's push token. A landlord's message creates the thread whose link the message pushes
 * carry. While the app is in front, one popup shows at a time and the rest wait in a queue stored
 * in preferences. A push of unknown type is never stored. With the app in the background, a push
 * posts a system notification on the "igglo_notifications" channel. Its tap opens the thread and
 * clears it, also after back has closed the app. Logout must remove the token.
 */
package com.dravafen.igglo.messages

import android.app.NotificationManager
import app.extensions.LoginManager
import app.extensions.PrefsManager
import app.extensions.RestClient
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.OtherClient
import com.dravafen.igglo.accounts.startedWithAccount
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.MessageThreadViewActivity
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import com.dravafen.igglo.profile.printedWhile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import stubs.server.IggloServer
import java.util.UUID

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PushTest {
    @Test
    fun pushShowsAPopupInFrontAndASystemNotificationBehind() {
        val email = "pushed-${UUID.randomUUID()}@example.fi"
        val driver = startedWithAccount(email, loggedIn = true)
        val server = IggloServer.start()
        // The token is sent asynchronously after login, so it is awaited before being compared.
        driver.waitFor { server.pushTokens(email).isNotEmpty() }
        assertEquals("the token is registered at login", listOf(AppDriver.PUSH_TOKEN), server.pushTokens(email))

        OtherClient("mikko.korhonen@example.fi", "landlord2").message(LoginManager.userId!!, "Is Monday fine?")
        // The landlord's message created the only thread; its id makes the link that the message
        // pushes carry.
        val thread = RestClient.apiClient.getMessageThreads().blockingGet().single().messageThreadId
        val link = "https://rentals.example/message_thread/$thread"
        val message = mapOf("push_type" to "MESSAGE", "push_name" to "Owner", "push_body" to "Is Monday fine?", "push_link" to link)

        // In front: a popup, one at a time; the pushes wait in the stored queue, a thread's messages as one.
        driver.push(message + ("push_title" to "Owner"))
        driver.push(mapOf("push_type" to "PROFILE", "push_title" to "Your profile", "push_body" to "Was viewed"))
        driver.push(message + ("push_title" to "Owner again"))
        driver.push(mapOf("push_type" to "NO_SUCH_TYPE", "push_title" to "Dropped"))
        driver.waitFor { driver.texts().contains("Is Monday fine?") }
        assertTrue(driver.texts().contains("Owner"))
        assertFalse(driver.texts().contains("Was viewed"))
        // Counting "type" keys in the stored queue gives two entries, the profile push and "Owner
        // again"; the NO_SUCH_TYPE push is absent.
        val stored = PrefsManager.getString("com.dravafen.igglo.PendingPushNotificationHandler.pending", "")
        assertEquals(2, Regex("\"type\"").findAll(stored).count())
        assertTrue(stored.contains("Owner again") && !stored.contains("Dropped"))
        // Closing the popup shows the next queued push, the profile one, in place of the message.
        driver.tap("close_button")
        driver.waitFor { driver.texts().contains("Was viewed") }
        assertFalse(driver.texts().contains("Is Monday fine?"))

        // Behind: a system notification on the app's channel, whose tap opens its link.
        driver.run("home")
        driver.push(message + ("push_title" to "Owner wrote"))
        val posted = driver.notifications().single()
        assertEquals("igglo_notifications", posted.channelId)
        driver.tapNotification("Owner wrote")
        driver.waitFor { driver.current is MessageThreadViewActivity }
        assertTrue(driver.current is MessageThreadViewActivity)
        // Tapping the notification also removes it.
        assertTrue(driver.notifications().isEmpty())

        // Back from the main screen closes the app; a notification opens it again.
        val closed = printedWhile { driver.run("back; back") }
        assertTrue(closed, closed.contains("SCREEN: (home)"))
        driver.push(message + ("push_title" to "Owner wrote more"))
        driver.tapNotification("Owner wrote more")
        driver.waitFor { driver.current is MessageThreadViewActivity }
        assertTrue(driver.current is MessageThreadViewActivity)

        // The token is removed at logout.
        driver.run("back; tap:main_map_profile_switch; wait:1; tap:logOutButton; wait:2")
        // The token is removed asynchronously after logout, so the wait comes before the assert.
        driver.waitFor { server.pushTokens(email).isEmpty() }
        assertTrue(server.pushTokens(email).isEmpty())
    }
}

/*
 * One test covers a message thread end to end. A second client, as landlord, messages the
 * logged-in tenant; the tenant opens the thread from the list and replies twice, first with the
 * send button and then with the keyboard's send action. The server must then hold one read thread
 * with the three messages in order. The report dialog is opened and cancelled. The notification
 * list must show a "New message from" entry whose tap opens the thread and marks the notification
 * read.
 */
package com.dravafen.igglo.messages

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.extensions.LoginManager
import app.extensions.RestClient
import com.dravafen.igglo.AppDriver
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.OtherClient
import com.dravafen.igglo.R
import com.dravafen.igglo.accounts.startedWithAccount
import com.dravafen.igglo.accounts.waitFor
import com.dravafen.igglo.activity.MessageThreadListActivity
import com.dravafen.igglo.activity.MessageThreadViewActivity
import com.dravafen.igglo.activity.NotificationsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.util.UUID

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ConversationsTest {
    @Test
    fun landlordsThreadIsReadAndAnsweredAndItsNotificationOpensIt() {
        val email = "tenant-${UUID.randomUUID()}@example.fi"
        val driver = startedWithAccount(email, loggedIn = true)
        val landlord = OtherClient("aino.virtanen@example.fi", "landlord1")
        // userId is set only after the login done by startedWithAccount with loggedIn = true.
        landlord.message(LoginManager.userId!!, "Hello, the flat is yours to see")

        driver.run("tap:main_messages_button")
        assertTrue(driver.current is MessageThreadListActivity)
        driver.waitFor { driver.texts().contains("Hello, the flat is yours to see") }
        driver.tap("Hello, the flat is yours to see")
        assertTrue(driver.current is MessageThreadViewActivity)
        driver.printScreen()
        driver.type("message_edit_text", "Thanks, Monday suits me")
        driver.tap("send_message_button")
        driver.waitFor { driver.texts().contains("Thanks, Monday suits me") }
        // The second reply goes through the editor's send action instead of the button, so both
        // paths get covered.
        val field = driver.current.findViewById<EditText>(R.id.message_edit_text)
        driver.type("message_edit_text", "At six?")
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        driver.waitFor { driver.texts().contains("At six?") }
        // single() fails if replies started a second thread, so both replies joined the landlord's
        // thread.
        val thread = RestClient.apiClient.getMessageThreads().blockingGet().single()
        // Opening the thread in the app marked it read on the server.
        assertEquals(false, thread.isUnread)
        assertEquals(listOf("Hello, the flat is yours to see", "Thanks, Monday suits me", "At six?"),
            RestClient.apiClient.getThreadMessages(thread.messageThreadId).blockingGet().map { it.message })

        driver.run("tap:More options; tap:Report")
        assertTrue(driver.texts().contains(driver.current.getString(R.string.report_dialog_message_thread_text)))
        // Cancel closes the report dialog, and back leaves the thread for the list.
        driver.run("tap:Cancel; back")

        // The message left a notification, in the form of the app's own links: a tap marks it
        // read and opens the thread.
        driver.run("back; tap:main_notifications_button")
        assertTrue(driver.current is NotificationsActivity)
        driver.waitFor { driver.texts().any { it.startsWith("New message from") } }
        driver.tap(driver.texts().first { it.startsWith("New message from") })
        assertTrue(driver.current is MessageThreadViewActivity)
        assertTrue(driver.texts().contains("At six?"))
        // The one notification is no longer unread after its tap.
        assertEquals(false, RestClient.apiClient.getNotifications().blockingGet().single().isUnread)
    }
}

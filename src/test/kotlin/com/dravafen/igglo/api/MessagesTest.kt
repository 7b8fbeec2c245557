/*
 * Uses two accounts to cover messaging. The second account sends to the first and logs out. The
 * first logs in, finds one unread thread from the sender, reads it and replies, then handles the
 * notification the message left. Read state is set by calls that return nothing to wait on, so the
 * cache is invalidated before each polled fetch. Push registration is checked against the token
 * set that the test server keeps for each email.
 */
package com.dravafen.igglo.api

import app.extensions.LoginManager
import app.extensions.MessageManager
import app.extensions.NotificationManager
import app.extensions.RestClient
import com.dravafen.igglo.AppTestRunner
import com.dravafen.igglo.internals.PushRegistrationData
import com.dravafen.igglo.model.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import java.util.UUID

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MessagesTest {
    @Test
    fun messagesNotificationsAndPushRegistration() {
        Session.start()
        // The server object is kept for the push token check at the end.
        val server = stubs.server.IggloServer.start()
        val annaEmail = Session.signUp(Profile(name = "Anna"))
        // Each id is read while its user is logged in, so it can later be compared with the
        // thread's sender.
        val anna = LoginManager.userId!!
        Session.awaitOnMain(LoginManager.logOut())
        Session.signUp(Profile(name = "Bert"))
        val bert = LoginManager.userId!!
        MessageManager.sendMessage(UUID.randomUUID().toString(), anna, "Is the flat still free?").blockingAwait()
        // A thread is listed only for its recipient, so the sender sees none.
        assertEquals("a thread Bert started is not in his inbox", 0, MessageManager.fetchThreads().blockingGet().size)
        Session.awaitOnMain(LoginManager.logOut())

        // Anna's inbox: Bert's thread, unread; she reads it and replies.
        LoginManager.loginWithEmail(annaEmail, Session.PASSWORD).blockingAwait()
        val thread = MessageManager.fetchThreads().blockingGet().single()
        assertEquals(bert, thread.fromUserId)
        assertEquals("Bert", thread.fromUser)
        assertTrue(thread.isUnread)
        assertEquals(listOf("Is the flat still free?"), RestClient.apiClient.getThreadMessages(thread.messageThreadId).blockingGet().map { it.message })
        MessageManager.markThreadAsRead(thread.messageThreadId)
        // The thread cache is invalidated on each poll until the thread no longer reads as unread.
        assertFalse(Session.until({ MessageManager.threadCache.invalidate(); MessageManager.fetchThreads().blockingGet().single().isUnread }) { !it })
        MessageManager.sendMessage(thread.messageThreadId, thread.fromUserId, "Yes, come and see it").blockingAwait()
        val messages = RestClient.apiClient.getThreadMessages(thread.messageThreadId).blockingGet()
        // The received message comes first and the reply second, and only the reply is marked
        // own_message.
        assertEquals(listOf(false, true), messages.map { it.own_message })

        // The message left Anna a notification, which she marks read.
        val note = NotificationManager.getNotificationsSingle().blockingGet().single()
        assertTrue(note.isUnread && note.text.contains("Bert"))
        NotificationManager.markNotificationAsRead(note.notificationId)
        assertFalse(Session.until({ NotificationManager.getNotificationsCache().invalidate(); NotificationManager.getNotificationsSingle().blockingGet().single().isUnread }) { !it })

        // Push: registered as IggloApplication registers the FCM token, unregistered on logout.
        RestClient.apiClient.registerPushNotifications(PushRegistrationData("fcm:token-1")).blockingGet()
        assertTrue(server.pushTokens(annaEmail).contains("fcm:token-1"))
        RestClient.apiClient.unregisterPushNotifications("fcm:token-1").blockingGet()
        assertFalse(server.pushTokens(annaEmail).contains("fcm:token-1"))
    }
}

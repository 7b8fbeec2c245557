/*
 * Receives Firebase Cloud Messaging pushes and either shows a system notification or records the
 * push and refreshes app data. When the application reports it is in the background and the
 * payload has both "push_title" and "push_body", a notification is posted and nothing else
 * happens. Otherwise the push is handed to PendingPushNotificationHandler, and its type picks
 * which manager to refresh. A "status" key additionally refreshes the profile and the searches.
 * New tokens are only logged.
 */
package com.dravafen.igglo.service

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.extensions.MatchManager
import app.extensions.MessageManager
import app.extensions.ProfileManager
import app.extensions.RecommendationRepository
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dravafen.igglo.R
import com.dravafen.igglo.activity.DeepLinkRouterActivity
import com.dravafen.igglo.app.IggloApplication
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.util.LogUtil
import timing.ReferenceClock

class IggloFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "FirebaseMessaging"

    override fun onMessageReceived(message: RemoteMessage) {
        LogUtil.debug(TAG, "onMessageReceived($message)")

        // Messages carrying an "mp_message" extra are not handled here.
        if (message.toIntent().getStringExtra("mp_message") != null) {
            return
        }

        handleMessageData(message)
    }

    private fun handleMessageData(message: RemoteMessage) {
        LogUtil.debug(TAG, "Got message from ${message.from}")
        LogUtil.debug(TAG, "Message.Data: ${message.data}")
        LogUtil.debug(TAG, "Message.ID: ${message.messageId}")
        LogUtil.debug(TAG, "Message.Notification: ${message.notification}")

        // Null when the application is not an IggloApplication, which then takes the same path as
        // a foreground app.
        val appIsAtForeground = (application as? IggloApplication)?.isInForeground

        LogUtil.debug(TAG, "appIsAtForeground: $appIsAtForeground")

        // Only an explicit false shows a notification; true or null skips straight to recording
        // the push.
        if (appIsAtForeground == false) {
            if (message.data.containsKey("push_title") && message.data.containsKey("push_body")) {
                // only show notifications if the app is not visible in the foreground
                // Generate a notification
                LogUtil.debug(TAG, "Showing a notification!")

                val notificationBuilder = NotificationCompat.Builder(this, "igglo_notifications")
                        .setSmallIcon(R.drawable.ic_matching_icon_white)
                        .setContentTitle(message.data["push_title"])
                        .setContentText(message.data["push_body"])
                        .setStyle(NotificationCompat.BigTextStyle().bigText(message.data["push_body"]))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)

                // Without "push_link" the notification has no content intent, so tapping it only
                // dismisses it through auto-cancel.
                if (message.data.containsKey("push_link")) {
                    val notificationIntent = Intent(this, DeepLinkRouterActivity::class.java)
                    notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    notificationIntent.data = Uri.parse(message.data["push_link"])
                    notificationIntent.action = Intent.ACTION_VIEW
                    val pendingNotIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
                    notificationBuilder.setContentIntent(pendingNotIntent)
                }

                val notification = notificationBuilder.build()
                val notificationManager = NotificationManagerCompat.from(this)
                // The id is the millisecond difference between the system clock and
                // ReferenceClock, cast to Int. A new id shows the notification separately, while a
                // repeated id replaces the earlier one.
                notificationManager.notify((System.currentTimeMillis() - ReferenceClock.referenceTimeMillis()).toInt(), notification)

                // Returning here means a push shown as a notification triggers none of the data
                // refreshes below.
                return
            }
        }

        val pendingPushNotificationInfo = PendingPushNotificationHandler.PendingPushNotificationInfo(
                message.messageId ?: "",
                message.data
        )

        // The push is recorded whether or not it is valid; only the type-specific refresh below
        // depends on validity.
        PendingPushNotificationHandler.add(pendingPushNotificationInfo)

        if (pendingPushNotificationInfo.isValid) {
            when (pendingPushNotificationInfo.type) {
                PendingPushNotificationHandler.PushType.MATCH -> MatchManager.fetchMatches()
                PendingPushNotificationHandler.PushType.RECOMMENDATION -> RecommendationRepository.resource.refresh()
                PendingPushNotificationHandler.PushType.DEPOSIT -> DepositManager.resetDeposit()
                PendingPushNotificationHandler.PushType.MESSAGE -> MessageManager.fetchThreads()
                else -> {}
            }
        }

        // Runs independently of the push type and validity, so a "status" key refreshes the
        // profile and searches even for unrecognised pushes.
        if (message.data.containsKey("status")) {
            ProfileManager.refreshProfile()
            SearchManager.fetchSearches(true)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        LogUtil.debug(TAG, "New FCM token: $token")
    }
}

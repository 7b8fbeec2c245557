package app.extensions

import com.dravafen.igglo.model.Notification
import com.dravafen.igglo.util.LogUtil
import com.uber.autodispose.AutoDispose
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Holds the cached list of the user's notifications so multiple
 * screens/badges on the UI share the same data.
 */
object NotificationManager : ManagerBase() {

    // Defines how the notifications are fetched and how the resource is named.
    private val notificationsCache = object : CachedResource<List<Notification>>(emptyList<Notification>()) {
        private val notificationName = "Notifications"

        override fun createRequest(): Single<List<Notification>> {
            return RestClient.api.getNotifications().withDefaultRetryObservable()
        }

        override val name: String
            get() = notificationName
    }

    init {
        // Registration must happen when the object initializes, because nothing else in this
        // object does it.
        LoginManager.registerManager(this)

        notificationsCache.observeLoginStatus()
    }

    // Wipes the cached list.
    override fun onCleanup(): Completable {
        // The cache is cleared synchronously, before the returned value is built.
        notificationsCache.onLoggedOut()
        return Completable.complete()
    }

    // The live list — observe this from UI to get updates whenever the cache
    // changes.
    fun getNotificationsFlow(): Observable<List<Notification>> {
        return notificationsCache.valueChanges
    }

    fun getNotificationsCache(): CachedResource<List<Notification>> {
        return notificationsCache
    }

    // Fires on successful mark-as-read; the response is discarded and only logged.
    private fun logMarkReadSuccess(
        notificationId: String,
        v: Unit
    ) =
        LogUtil.debug(
            "NotificationManager",
            "markNotificationAsRead success for notification " + notificationId
        )

    // Fires when markNotificationAsRead fails.
    private fun logMarkReadFailure(
        notificationId: String,
        e: Throwable
    ) =
        LogUtil.warning(
            "NotificationManager",
            "markNotificationAsRead failed for notification " + notificationId
        )

    // Marks the notification as read in the in-memory list first, so the UI
    // updates without waiting for the server, then reports it to the server.
    fun markNotificationAsRead(notificationId: String) {
        // A copy is edited and reassigned so the cache receives a new list instead of one mutated
        // in place.
        val newList = notificationsCache.value.toMutableList()
        val existingNotification = newList.find { it.notificationId == notificationId }
        // An unknown id leaves the list unchanged, but the list is still reassigned and the
        // request is still sent.
        if (existingNotification != null) {
            // Only the first notification with this id is updated.
            newList[newList.indexOf(existingNotification)] =
                existingNotification.copy(isUnread = false)
        }
        notificationsCache.value = newList

        // A failed request is only logged, and the local read flag is not reverted.
        RestClient.api.updateNotification(notificationId)
            .`as`(AutoDispose.autoDisposable<Unit>(scope()))
            .subscribe(
                { logMarkReadSuccess(notificationId, it) },
                { logMarkReadFailure(notificationId, it) }
            )
    }

    fun getNotificationsSingle(): Single<List<Notification>> {
        return notificationsCache.refresh()
    }
}

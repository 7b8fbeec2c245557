/*
 * Keeps a stored queue of pending push notifications ordered newest first and exposes its head
 * through a relay that replays the last value. Building the object registers it with LoginManager
 * and restores the JSON list from preferences. add, removeBySender and removeByThread change the
 * list under the object's lock, write it back with persist, and update the current value only when
 * the head they touch changes. Added MESSAGE notifications are also sent once on publishRelay, and
 * onCleanup empties the list, the relay and the stored key.
 */
package com.dravafen.igglo.internals

import android.content.Intent
import android.net.Uri
import app.extensions.DeepLinkHelper
import app.extensions.LoginManager
import app.extensions.ManagerBase
import app.extensions.PrefsManager
import app.extensions.RestClient
import app.extensions.getOrNull
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.Optional
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Types
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Singleton that manages all push notifications that have not been seen or interacted with yet.
 *
 * On creation, reads all pending push notifications from shared prefs, publishes the most
 * recent one and keeps all others in cache.
 *
 * On [onCleanup], removes all pending push notifications.
 */
object PendingPushNotificationHandler: ManagerBase() {

    private const val LOG_TAG = "PendingPushHandler"
    private const val PENDING_NOTIFICATIONS_KEY =
        "com.dravafen.igglo.PendingPushNotificationHandler.pending"

    /**
     * Kept newest received first by sortPending; init may replace it with a new list, so no other
     * code should hold a reference to it.
     */
    private var pendingNotifications: MutableList<PendingPushNotificationInfo> =
        ArrayList()

    /**
     * Holds no value until init restores an entry or add sets one, so currentRelay.value can be
     * null as well as an empty Optional; this is why every read goes through ?.getOrNull().
     */
    private val currentRelay = BehaviorRelay.create<Optional<PendingPushNotificationInfo>>()
    /**
     * Keeps nothing, so only subscribers present when add accepts a MESSAGE receive it.
     */
    private val publishRelay = PublishRelay.create<PendingPushNotificationInfo>()

    /**
     * Observable emitting the current (first) pending notification.
     * Subscribers receive the latest value, then new emissions.
     * An empty Optional indicates that there is no pending notification.
     */
    val currentObservable: Observable<Optional<PendingPushNotificationInfo>> =
        currentRelay

    /**
     * Emits each newly added MESSAGE notification once, with no replay for late subscribers.
     */
    val publishObservable: Observable<PendingPushNotificationInfo> =
        publishRelay

    /**
     * Runs once, on first access to the object.
     */
    init {
        LoginManager.registerManager(this)

        // An empty string means nothing is stored, so restore and the first emission are both
        // skipped.
        val stored = PrefsManager.getString(PENDING_NOTIFICATIONS_KEY, "")
        if (stored.isNotEmpty()) {
            try {
                val now = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"))
                // If the adapter or the parse yields null, the elvis at the end keeps the existing
                // empty list.
                pendingNotifications = RestClient.moshiConverter.adapter<List<PendingPushNotificationInfo>>(
                    Types.newParameterizedType(
                        MutableList::class.java,
                        PendingPushNotificationInfo::class.java
                    )
                )?.fromJson(stored)
                    ?.map { info ->
                        // Saved notifications without a timestamp get the restore time
                        if (info.received == null) {
                            // The copy is a new instance, and every entry patched in this pass
                            // shares the same now calendar.
                            info.copy(received = now)
                        } else info
                    }?.toMutableList()
                    ?: pendingNotifications

                // Stored order is not relied on; sorting puts the newest received entry first.
                sortPending()

                LogUtil.debug(LOG_TAG, "Restored ${pendingNotifications.size} pending notifications")
                pendingNotifications.forEach {
                    LogUtil.debug(LOG_TAG, it.toString())
                }
            } catch (ex: JsonDataException) {
                // Only JsonDataException is caught; the list stays empty, so nothing is emitted
                // below.
                LogUtil.warningWithThrowable(LOG_TAG, "Failed to load pending notifications from SharedPreferences", ex)
            }

            // Emits only when at least one entry was restored; otherwise the relay keeps no value.
            pendingNotifications.firstOrNull()?.let {
                currentRelay.accept(Optional.of(it))
            }
        }
    }

    private fun prepend(notification: PendingPushNotificationInfo) {
        // The sort is stable, so an entry inserted at the front stays ahead of others with an
        // equal received value.
        pendingNotifications.add(0, notification)
        sortPending()
    }

    private fun persist() {
        // The whole list is written each time; if no adapter is returned an empty string is
        // stored, which init treats as nothing stored.
        val json = RestClient.moshiConverter.adapter(List::class.java)
            ?.toJson(pendingNotifications) ?: ""
        PrefsManager.putString(PENDING_NOTIFICATIONS_KEY, json)
    }

    private fun sortPending() {
        // Orders later timestamps first, so entries received at 10:00 and 11:00 end up as 11:00,
        // 10:00; when either timestamp is null the comparator falls through to 1.
        pendingNotifications.sortWith { ai, bi ->
            if (ai.received == bi.received) return@sortWith 0

            ai.received?.let { a ->
                bi.received?.let { b ->
                    if (a > b) return@sortWith -1
                    if (a >= b) return@sortWith 0
                }
            }

            return@sortWith 1
        }
    }

    /**
     * Emitting an empty Optional tells subscribers there is no current notification; all work is
     * synchronous, so the Completable is already complete.
     */
    @Synchronized
    override fun onCleanup(): Completable {
        pendingNotifications.clear()
        currentRelay.accept(Optional.empty())
        PrefsManager.remove(PENDING_NOTIFICATIONS_KEY)
        return Completable.complete()
    }

    @Synchronized
    fun add(notification: PendingPushNotificationInfo) {
        LogUtil.debug(LOG_TAG, "addPendingPushNotificationInfo $notification isValid=${notification.isValid}")
        // Entries with a null type are logged and dropped without any other effect.
        if (notification.isValid) {
            if (notification.type == PushType.MESSAGE) {
                // Leaves at most one MESSAGE entry per link, and clears the current value if it
                // was the one being replaced, so the check below promotes the new entry.
                pendingNotifications.removeAll { it.type == PushType.MESSAGE && it.link == notification.link }

                if (currentRelay.value?.getOrNull()?.type == PushType.MESSAGE
                    && currentRelay.value?.getOrNull()?.link == notification.link
                ) {
                    currentRelay.accept(Optional.empty())
                }
            }

            prepend(notification)
            persist()

            val current = currentRelay.value?.getOrNull()
            // Only an empty current value is replaced; if a MATCH is current and a MESSAGE is
            // added, the MESSAGE sorts first in the list but the MATCH stays current.
            if (current == null) {
                // first() cannot fail here because prepend has just added an entry.
                val first = pendingNotifications.first()
                LogUtil.debug(LOG_TAG,"addPendingPushNotificationInfo: value was null, size=${pendingNotifications.size}, first=${first}")
                currentRelay.accept(Optional.of(first))
            }
            else {
                LogUtil.debug(LOG_TAG,"addPendingPushNotificationInfo: value was not null: $current")
            }

            if (notification.type == PushType.MESSAGE) {
                publishRelay.accept(notification)
            }
        }
    }

    @Synchronized
    fun removeBySender(tenantId: String?) {
        // Matches the id field; a null argument removes entries whose id is null.
        pendingNotifications.removeAll { it.id == tenantId }
        persist()

        if (currentRelay.value?.getOrNull()?.id == tenantId) {
            // The head is replaced by the new first entry, or by an empty Optional if the list is
            // now empty.
            currentRelay.accept(Optional.ofNullable(pendingNotifications.firstOrNull()))
        }
    }

    @Synchronized
    fun removeByThread(threadId: String) {
        // threadId is derived from each link, so entries without a message_thread link never
        // match.
        pendingNotifications.removeAll { it.threadId == threadId }
        persist()

        if (currentRelay.value?.getOrNull()?.threadId == threadId) {
            currentRelay.accept(Optional.ofNullable(pendingNotifications.firstOrNull()))
        }
    }

    @JsonClass(generateAdapter = false)
    enum class PushType {
        MESSAGE, MATCH, SEARCH, PROFILE, RECOMMENDATION, DEPOSIT
    }

    @JsonClass(generateAdapter = true)
    data class PendingPushNotificationInfo(
        var type: PushType? = null,
        var id: String? = null,
        var title: String = "",
        var body: String = "",
        var sender: String = "",
        var link: Uri? = null,
        var profileImage: Uri? = null,
        var received: Calendar? = null
    ) {

        /**
         * PROFILE entries receive a link but are still not navigable; only MESSAGE or SEARCH with
         * a link are.
         */
        val isNavigable: Boolean get() = link != null && (
                type == PushType.MESSAGE ||
                        type == PushType.SEARCH
                )

        val isValid: Boolean get() = type != null

        val threadId: String? get() {
            link?.let { link ->
                val deepLink = IggloDeepLink(link)

                // Returns the target id only for links that resolve to message_thread; every other
                // case returns null.
                if (deepLink.resolveLinkType() == "message_thread") {
                    deepLink.getTargetId()?.let {
                        return it
                    }
                }
            }

            return null
        }

        constructor(intent: Intent) : this() {
            // The timestamp is set before any check, so an intent without push_type or with an
            // unknown type still yields a timestamped entry whose type is null and isValid is
            // false.
            received = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"))
            if (intent.hasExtra("push_type")) {
                type = try {
                    PushType.valueOf(intent.getStringExtra("push_type") ?: "")
                } catch (e: IllegalArgumentException) {
                    LogUtil.warning(LOG_TAG, "Invalid push type from intent: ${intent.getStringExtra("push_type")}")
                    // The early return leaves every field except received at its default.
                    return
                }
                id = intent.getStringExtra("google.message_id") ?: ""
                title = intent.getStringExtra("push_title") ?: ""
                body = intent.getStringExtra("push_body") ?: ""
                sender = intent.getStringExtra("push_name") ?: ""
                if (type == PushType.PROFILE) {
                    link = Uri.parse(DeepLinkHelper.tenantProfileLink)
                }
                // An explicit push_link replaces the PROFILE default link set above.
                if (intent.hasExtra("push_link")) {
                    link = Uri.parse(intent.getStringExtra("push_link"))
                }
                if (intent.hasExtra("push_image"))
                    profileImage = Uri.parse(intent.getStringExtra("push_image"))
            }
        }

        constructor(id: String, data: MutableMap<String, String>) : this() {
            received = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"))
            try {
                // A missing push_type returns from the constructor through the elvis, like an
                // unknown type, leaving type null.
                type = PushType.valueOf(data["push_type"] ?: return)
            } catch (e: IllegalArgumentException) {
                LogUtil.warning(LOG_TAG, "Invalid push type from data: ${data["push_type"]}")
                return
            }
            // The id comes from the parameter, not from the map.
            this.id = id
            title = data["push_title"] ?: ""
            body = data["push_body"] ?: ""
            sender = data["push_name"] ?: ""
            if (type == PushType.PROFILE) {
                link = Uri.parse(DeepLinkHelper.tenantProfileLink)
            }
            // As with the intent form, push_link overrides the PROFILE default link.
            data["push_link"]?.let { link = Uri.parse(it) }
            data["push_image"]?.let { profileImage = Uri.parse(it) }
        }
    }
}

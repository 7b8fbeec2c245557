/*
 * Holds one notification. Notifications sort newest first with ties broken by id, and the id
 * serves as the stable id.
 */
package com.dravafen.igglo.model

import android.net.Uri
import app.extensions.StableIdItem
import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
data class Notification(
        val notificationId: String = "",
        val text: String = "",
        val time: Calendar = Calendar.getInstance(),
        val link: Uri? = null,
        val isUnread: Boolean = false
) : StableIdItem<Notification> {

    override val stableId get() = notificationId

    override fun compareTo(other: Notification): Int {
        return when {
            other.time < time -> -1
            other.time > time -> 1
            else -> notificationId.compareTo(other.notificationId)
        }
    }

    // Lists the fields under their JSON names.
    override fun toString(): String {
        return "Notification(notification_id=$notificationId, text=$text, time=$time, link=$link" +
                ", unread=$isUnread)"
    }
}

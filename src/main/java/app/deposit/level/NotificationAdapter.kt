/*
 * Lists notifications from NotificationManager.getNotificationsFlow, which is subscribed when the
 * adapter is constructed and fed to updateItems on the main thread until dispose() ends it. Each
 * row shows the text with style spans applied in a font loaded once per adapter, a timestamp and
 * an unread dot. A tap marks the notification read and, when it carries a link, passes that link
 * to DeepLinkHelper with the adapter's context.
 */
package app.deposit.level

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dravafen.igglo.R
import com.dravafen.igglo.model.Notification
import com.dravafen.igglo.util.FormatUtils
import com.dravafen.igglo.view.setVisibleOrInvisible

import io.github.inflationx.calligraphy3.TypefaceUtils

import app.extensions.DeepLinkHelper
import app.extensions.NotificationManager
import app.extensions.SortedListAdapter

import io.reactivex.android.schedulers.AndroidSchedulers

class NotificationAdapter(val context: Context) :
    SortedListAdapter<Notification, NotificationAdapter.NotificationViewHolder>(Notification::class.java) {

    /**
     * Loaded once from the app assets and reused for every row bind rather than per view.
     */
    private val typeface: Typeface = TypefaceUtils.load(context.assets, "fonts/Avenir-Black.otf")

    private val subscription = NotificationManager.getNotificationsFlow()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { onNotificationsLoaded(it) }

    private fun onNotificationsLoaded(notifications: List<Notification>) {
        updateItems(notifications)
    }

    override fun dispose() {
        super.dispose()
        subscription.dispose()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_notification, parent, false)
        return NotificationViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(sortedList[position])
    }

    inner class NotificationViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val bodyText = rootView.findViewById<TextView>(R.id.body_text)
        private val timeText = rootView.findViewById<TextView>(R.id.time_text)
        private val newIndicatorDot = rootView.findViewById<View>(R.id.new_notification_indicator_dot)

        fun bind(notification: Notification) {
            // Stored as a Spannable buffer so the style spans from applyStyleSpans are kept.
            bodyText.setText(FormatUtils.applyStyleSpans(notification.text, Typeface.BOLD, typeface),
                TextView.BufferType.SPANNABLE)
            timeText.text = FormatUtils.formatTimestamp(notification.time)
            newIndicatorDot.setVisibleOrInvisible(notification.isUnread)
            // The outer adapter is passed so the click uses the adapter's context, not the row's.
            rootView.setOnClickListener { onNotificationClick(notification, this@NotificationAdapter) }
        }

        private fun onNotificationClick(notification: Notification, adapter: NotificationAdapter) {
            // Every tap marks the notification read, linked or not; the link is only followed when
            // it is non-null.
            NotificationManager.markNotificationAsRead(notification.notificationId)
            if (notification.link != null) {
                DeepLinkHelper.handleUri(adapter.context, notification.link, true, false)
            }
        }
    }
}

/*
 * Shows a pending push notification as a popup anchored to the bottom that leaves the screen
 * behind it usable. withNotification packs the title, body, id and optional link into the fragment
 * arguments, so it must be called before the dialog is shown, and onViewCreated reads them back
 * into the layout. Dismissing the popup, or following its link, removes the notification from
 * PendingPushNotificationHandler by id before closing.
 */
package app.profile.edit

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import app.extensions.DeepLinkHelper
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import com.dravafen.igglo.util.FormatUtils
import androidx.core.view.isGone
import io.github.inflationx.calligraphy3.TypefaceUtils
import kotlinx.android.synthetic.main.dialog_notification_popup.*

class NotificationPopupDialog : AnalyticsFragment() {
    // Returns the same instance for chaining; a null link is simply not stored, which later leaves
    // the link area without a click handler.
    fun withNotification(notification: PendingPushNotificationHandler.PendingPushNotificationInfo): NotificationPopupDialog {
        val args = Bundle()
        args.putString(NOTIFICATION_POPUP_TITLE_TEXT_KEY, notification.title)
        args.putString(NOTIFICATION_POPUP_BODY_TEXT_KEY, notification.body)
        args.putString(NOTIFICATION_POPUP_ID_KEY, notification.id)
        notification.link?.also { args.putParcelable(NOTIFICATION_POPUP_LINK_KEY, it) }
        arguments = args
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.dialog_notification_popup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All view setup is skipped when the fragment has no context.
        context?.let { context ->
            notification_popup_title_text.apply {
                val title = arguments?.getString(NOTIFICATION_POPUP_TITLE_TEXT_KEY) ?: ""
                // A missing or blank title collapses the view instead of leaving empty space.
                isGone = title.isBlank()
                text = title
            }
            // Loaded once and passed to FormatUtils together with Typeface.BOLD when styling the
            // body.
            val boldFont = TypefaceUtils.load(context.assets, "fonts/Avenir-Black.otf")
            notification_popup_body_text.apply {
                val body = arguments?.getString(NOTIFICATION_POPUP_BODY_TEXT_KEY) ?: ""
                isGone = body.isBlank()
                setText(FormatUtils.applyStyleSpans(body, Typeface.BOLD, boldFont),
                        TextView.BufferType.SPANNABLE)
            }
            dismissButton.setOnClickListener {
                // Clears the stored notification with this id, so the handler no longer holds it
                // once the user closes the popup.
                PendingPushNotificationHandler.removeBySender(arguments?.getString(NOTIFICATION_POPUP_ID_KEY))
                dismiss()
            }
            // Only a stored link makes the layout look and act clickable; without one it keeps its
            // default background and has no listener.
            arguments?.getParcelable<Uri>(NOTIFICATION_POPUP_LINK_KEY)?.let { link ->
                notificationLinkLayout.apply {
                    setBackgroundResource(R.drawable.rounded_white_popup_background_ripple)
                    setOnClickListener {
                        DeepLinkHelper.handleUri(context, link, true, true)
                        PendingPushNotificationHandler.removeBySender(arguments?.getString(NOTIFICATION_POPUP_ID_KEY))
                        dismiss()
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            // Window setup happens here, before any content is set, because requestFeature fails
            // after that point.
            it.window?.apply {
                requestFeature(Window.FEATURE_NO_TITLE)
                // Touches outside the popup pass through to the activity, and with no dimming the
                // screen behind stays unchanged.
                addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.BOTTOM)
                // A transparent window background lets the layout draw its own background.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }


    // The argument keys are private, so the arguments can only be filled through withNotification.
    companion object {
        private const val NOTIFICATION_POPUP_TITLE_TEXT_KEY = "com.dravafen.igglo.dialog.NOTIFICATION_POPUP_TITLE_TEXT"
        private const val NOTIFICATION_POPUP_BODY_TEXT_KEY = "com.dravafen.igglo.dialog.NOTIFICATION_POPUP_BODY_TEXT"
        private const val NOTIFICATION_POPUP_LINK_KEY = "com.dravafen.igglo.dialog.NOTIFICATION_POPUP_LINK"
        private const val NOTIFICATION_POPUP_ID_KEY = "com.dravafen.igglo.dialog.NOTIFICATION_POPUP_ID"
    }
}

/*
 * Shows a new-message notification as a popup at the bottom of the screen, with a transparent
 * background and no dimming, while touches outside it still reach the window behind.
 * withNotification packs the notification's fields into the fragment arguments, and onViewCreated
 * reads them back to fill the name, preview and image and to wire the buttons. Close and reply
 * both remove the pending notification through PendingPushNotificationHandler and dismiss, and
 * reply then opens the stored link.
 */
package app.profile.edit

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import app.extensions.DeepLinkHelper
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import com.dravafen.igglo.internals.PendingPushNotificationHandler.PendingPushNotificationInfo
import kotlinx.android.synthetic.main.dialog_message_notification_popup.*

class MessagePopupDialog : AnalyticsFragment() {

    // These are argument keys for the Bundle, and every value is stored as a String, with URIs
    // converted through toString.
    companion object {
        private const val PROFILE_IMAGE_KEY =
                "com.dravafen.igglo.dialog.NEW_MESSAGE_POPUP_PROFILE_IMAGE"

        private const val LINK_KEY =
                "com.dravafen.igglo.dialog.NEW_MESSAGE_POPUP_LINK"

        private const val SENDER_NAME_KEY =
                "com.dravafen.igglo.dialog.NEW_MESSAGE_POPUP_SENDER_NAME"

        private const val BODY_TEXT_KEY =
                "com.dravafen.igglo.dialog.NEW_MESSAGE_POPUP_BODY_TEXT"

        private const val POPUP_ID_KEY =
                "com.dravafen.igglo.dialog.NEW_MESSAGE_POPUP_ID"
    }


    // Returns the same instance so the call can be chained, and it must run before the view is
    // created, because onViewCreated only reads these arguments. Image and link are left out when
    // null, so their later getString calls return null.
    fun withNotification(notification: PendingPushNotificationInfo) = this.apply {
        arguments = Bundle().apply {
            putString(POPUP_ID_KEY, notification.id)

            notification.profileImage?.let {
                putString(PROFILE_IMAGE_KEY, it.toString())
            }

            notification.link?.let {
                putString(LINK_KEY, it.toString())
            }

            putString(SENDER_NAME_KEY, notification.sender)
            putString(BODY_TEXT_KEY, notification.body)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
            = inflater.inflate(R.layout.dialog_message_notification_popup, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let { args ->
            profile_image.setImageURI(args.getString(PROFILE_IMAGE_KEY))
            name_label.text = args.getString(SENDER_NAME_KEY, "")
            message_preview_label.text = args.getString(BODY_TEXT_KEY, "")

            close_button.setOnClickListener {
                PendingPushNotificationHandler.removeBySender(args.getString(POPUP_ID_KEY))
                dismiss()
            }

            // Without a link, the reply button gets no click listener at all.
            args.getString(LINK_KEY)?.let { link ->
                reply_button.setOnClickListener {
                    PendingPushNotificationHandler.removeBySender(args.getString(POPUP_ID_KEY))
                    dismiss()

                    context?.let {
                        // Dismissal happens first, and the deep link is opened only if the
                        // fragment still has a context.
                        DeepLinkHelper.handleUri(it, Uri.parse(link), false, false)
                    }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
            = super.onCreateDialog(savedInstanceState).apply {
        window?.apply {
            // requestFeature has to run before the dialog's content is set, which is why it is
            // called here in onCreateDialog.
            requestFeature(Window.FEATURE_NO_TITLE)

            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

/*
 * Fullscreen match announcement built from a push notification or a link. withNotification or
 * withLinkArgs store the body text, link and optional notification id in the arguments bundle.
 * onConfigure reads them back to style the body, point the button at the deep link and mark the
 * linked target as shown. onDismiss removes the pending notification by the stored id. A builder
 * must run before the dialog configures itself, or every value falls back to an empty string.
 */
package app.dialog

import android.content.DialogInterface
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import app.extensions.AnalyticsTracker
import app.extensions.DeepLinkHelper
import app.extensions.MatchManager
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.IggloDeepLink
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import com.dravafen.igglo.util.FormatUtils
import io.github.inflationx.calligraphy3.TypefaceUtils

public class MatchDialog : FullscreenDialog() {
    override fun onConfigure() {
        // Without an attached context the dialog is left unconfigured.
        val context = context ?: return

        applyTheme(
            backgroundColor = R.color.watermelon,
            textColor = R.color.white
        )

        setIllustration(R.drawable.match_illustration)
        setTitle(R.string.match_dialog_header)

        val typeface = TypefaceUtils.load(context.assets, "fonts/Avenir-Black.otf")

        // Missing arguments become empty strings, so a missing link parses to an empty Uri instead
        // of failing.
        val body = arguments?.getString(BUNDLE_KEY_PUSH_NOTIFICATION_BODY) ?: ""
        val link = arguments?.getString(BUNDLE_KEY_MATCH_LINK) ?: ""
        val linkUri = Uri.parse(link)


        setBodyText(FormatUtils.applyStyleSpans(body, Typeface.BOLD, typeface))

        // The button opens the link through the deep-link helper, records the press, then closes
        // the dialog.
        addButtonWithTextRes(R.layout.view_dialog_button_solid_white_on_watermelon, R.string.match_dialog_show_apartment_button) {
            DeepLinkHelper.handleUri(context, linkUri, false, false)
            setButtonPressed(true)
            dismiss()

        }

        showCloseButton()

        AnalyticsTracker.track("Match dialog shown")

        // Only a link that yields a target id is marked as shown.
        val targetId = IggloDeepLink(linkUri).getTargetId()
        if (targetId != null) MatchManager.markAsShown(targetId)
    }

    fun withNotification(notification: PendingPushNotificationHandler.PendingPushNotificationInfo): MatchDialog {
        return withLinkArgs(notification.body, notification.link?.toString() ?: "", notification.id)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Null when no notification id was passed to withLinkArgs.
        val notificationId = arguments?.getString(BUNDLE_KEY_PUSH_NOTIFICATION_ID)
        PendingPushNotificationHandler.removeBySender(notificationId)
    }

    fun withLinkArgs(bodyText: String, link: String, notificationId: String?): MatchDialog {
        val args = Bundle()
        args.putString(BUNDLE_KEY_PUSH_NOTIFICATION_BODY, bodyText)
        args.putString(BUNDLE_KEY_MATCH_LINK, link)

        if(notificationId != null) {
            args.putString(BUNDLE_KEY_PUSH_NOTIFICATION_ID, notificationId)
        }

        // Replaces any earlier arguments bundle, so only the last builder call counts.
        arguments = args

        return this
    }

    companion object {
        private const val BUNDLE_KEY_MATCH_LINK = "com.dravafen.igglo.dialog.MATCH_LINK"
        private const val BUNDLE_KEY_PUSH_NOTIFICATION_BODY = "com.dravafen.igglo.dialog.PUSH_NOTIFICATION_BODY"
        private const val BUNDLE_KEY_PUSH_NOTIFICATION_ID = "com.dravafen.igglo.dialog.PUSH_NOTIFICATION_ID"
    }
}

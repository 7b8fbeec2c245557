/*
 * Receives the broadcast sent after a share chooser selection and reports which target was picked
 * to analytics.
 */
package com.dravafen.igglo.util

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import app.extensions.AnalyticsTracker
import com.segment.analytics.Properties

class ShareCompletionHandler: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Intent.EXTRA_CHOSEN_COMPONENT exists only from API 22, so older devices record nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (intent != null) {
                // A caller can name the analytics event through this extra. Without it, "Sharing
                // link completed" is used.
                val shareEventName = intent.getStringExtra(SHARE_EVENT_NAME)
                        ?: DEFAULT_SHARE_EVENT_NAME
                val selectedSharingComponent = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)

                // No event is tracked unless the chooser reports a selected component. The
                // component is sent in short "package/class" form.
                if (selectedSharingComponent != null) {
                    val shareProperties = Properties()
                    shareProperties.putValue("Selected share component", selectedSharingComponent.flattenToShortString())

                    AnalyticsTracker.track(shareEventName, shareProperties)
                }
            }
        }
    }

    companion object {
        private const val SHARE_EVENT_NAME = "com.dravafen.igglo.util.ShareCompletionHandler.SHARE_EVENT_NAME"
        private const val DEFAULT_SHARE_EVENT_NAME = "Sharing link completed"
    }
}

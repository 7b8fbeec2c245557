/*
 * Holds weak references to a Context and a Segment Analytics instance, and forwards track, screen,
 * identify, reset and flush calls to that instance. If no instance is set, or it has been garbage
 * collected, each call is silently dropped. setContext and setAnalytics must be called first;
 * until then every method does nothing or returns null. The push-token methods use the Context to
 * get a Mixpanel instance and identify the current LoginManager user with it.
 */
package app.extensions

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.dravafen.igglo.R
import com.dravafen.igglo.util.LogUtil
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import java.lang.ref.WeakReference

object AnalyticsTracker {
    private var contextRef: WeakReference<Context>? = null
    private var analyticsRef: WeakReference<Analytics>? = null

    /**
     * The reference is read again on every call, so once the Analytics object is collected, later
     * calls become no-ops rather than errors.
     */
    private val analytics get() = analyticsRef?.get()
    private val context get() = contextRef?.get()

    fun setContext(contextReference: WeakReference<Context>?) {
        contextRef = contextReference
    }

    fun setAnalytics(analyticsReference: WeakReference<Analytics>?) {
        analyticsRef = analyticsReference
    }

    fun track(
        name: String,
        properties: Properties? = null
    ) {
        analytics?.track(name, properties)
    }

    fun screen(
        category: String,
        name: String,
        properties: Properties?
    ) {
        analytics?.screen(category, name, properties, null)
    }

    /**
     * Returns the anonymous id from the Segment context traits, or null when analytics, its
     * context or its traits are missing.
     */
    fun loginCtx(): String? {
        return analytics?.analyticsContext?.let { analyticsContext ->
            analyticsContext.traits()?.let { traits ->
                traits.anonymousId()
            }
        }
    }

    fun reset() {
        analytics?.reset()
    }

    fun identify(
        id: String,
        traits: Traits? = null
    ) {
        analytics?.identify(id, traits, null)
    }

    fun flush(): Unit? = analytics?.flush()

    fun setPushToken() {
        val ctx = context ?: return

        // The Mixpanel identify runs asynchronously, and only after Firebase reports a token
        // successfully; a failed token request reaches no listener here.
        FirebaseMessaging.getInstance()
            .token
            .addOnSuccessListener { token ->
                MixpanelAPI.getInstance(
                    ctx,
                    ctx.getString(R.string.mixpanel_api_token)
                ).also { mixpanel ->
                    val distinctId = LoginManager.userId
                    // Without a logged-in user id, Mixpanel is left unidentified.
                    if (distinctId != null) {
                        mixpanel.identify(distinctId)
                        LogUtil.debug("AppAnalytics", "setPushToken: identify $distinctId")
                    }
                }
            }
    }

    /**
     * Same identify step as setPushToken, but run at once without waiting for a Firebase token.
     */
    fun clearPushToken() {
        val ctx = context ?: return

        MixpanelAPI.getInstance(
            ctx,
            ctx.getString(R.string.mixpanel_api_token)
        ).also { mixpanel ->
            val distinctId = LoginManager.userId
            if (distinctId != null) {
                mixpanel.identify(distinctId)
                LogUtil.debug("AppAnalytics", "clearPushToken: identify $distinctId")
            }
        }
    }
}

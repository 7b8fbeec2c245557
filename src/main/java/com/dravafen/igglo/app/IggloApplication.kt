/*
 * Sets up process-wide services when the app process starts, and ties push-token registration and
 * a customer session to the login state. The overridden attachBaseContext wraps the base context
 * first; onCreate then initialises services in a fixed order, with the REST client ready before
 * any callback that sends a push token. A push token reaches the server by two routes: the token
 * fetched at startup, if a user token already exists, and a freshly fetched token on each login.
 * An activity lifecycle counter backs isInForeground. onTrimMemory flags token validation and
 * appends a refresh block to trimMemoryActions.
 */
package com.dravafen.igglo.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import buffer.FrescoInit
import com.google.firebase.messaging.FirebaseMessaging
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.DepositManager
import com.dravafen.igglo.internals.PushRegistrationData
import com.dravafen.igglo.internals.SearchManager
import com.dravafen.igglo.util.FormatUtils
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.MapBootstrap
import com.dravafen.igglo.util.getThemeColor
import com.dravafen.igglo.util.toHexColor
import com.segment.analytics.Analytics
import com.stripe.android.PaymentAuthConfig
import com.stripe.android.PaymentConfiguration
import config.ConfigInit
import app.extensions.AnalyticsTracker
import app.extensions.FinnishLocaleContext
import app.extensions.LoginManager
import app.extensions.MatchManager
import app.extensions.PrefsManager
import app.extensions.ProfileManager
import app.extensions.RecommendationRepository
import app.extensions.RestClient
import http.HttpConfig
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.reactivex.android.schedulers.AndroidSchedulers
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import app.stripe.CustomerSessionManager
import tracking.MixpanelInit

class IggloApplication : Application() {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    private val tag = "IggloApplication"

    /**
     * Each onTrimMemory call appends one lambda to this public list. This class only adds entries
     * and never invokes them.
     */
    val trimMemoryActions = mutableListOf<() -> Unit>()

    // Number of currently started activities
    private var startedActivityCount = 0

    /**
     * True while at least one activity is between onStart and onStop. When activity A opens B, B
     * normally starts (count 2) before A stops (count 1), so the count does not fall to zero
     * during an in-app switch.
     */
    val isInForeground get() = startedActivityCount > 0

    /**
     * Success listener for the startup token fetch. A logged-out launch only logs the token; that
     * user's token is registered later through onLoginStatusChanged once they log in.
     */
    private fun onFcmTokenRefreshed(token: String?) {
        LogUtil.debug(tag, "Current FCM token: $token")

        if (LoginManager.hasUserToken()) {
            registerPushNotificationToken(token!!)
        }
    }

    /**
     * Runs on the main thread for each value from loggedInObservable. On login it fetches the
     * current FCM token, registers it through onNewPushToken and starts the customer session. On
     * logout it only ends the session; the token is not unregistered here.
     */
    private fun onLoginStatusChanged(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener(this::onNewPushToken)

            CustomerSessionManager.startSession(this)

        } else {
            CustomerSessionManager.endSession()
        }
    }

    /**
     * Adapter so the non-null String from the token task fits the listener shape.
     */
    private fun onNewPushToken(pushToken: String) {
        registerPushNotificationToken(pushToken)
    }

    private fun onLoginStatusError(e: Throwable) {
        LogUtil.warningWithThrowable(tag, "Failed to observe loginStatus", e)
    }

    /**
     * CheckResult is suppressed because the Disposable returned by subscribe is dropped, so this
     * request is never cancelled from here.
     */
    @SuppressLint("CheckResult")
    private fun registerPushNotificationToken(pushToken: String) {
        // The response body is discarded by converting to Completable; only success or failure
        // reach the callbacks, which run on the main thread and just log.
        RestClient.apiClient.registerPushNotifications(PushRegistrationData(pushToken))
            .toCompletable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onPushTokenRegistered, this::onPushTokenRegistrationFailed)

        // Runs right after the request is launched, not after it succeeds. Mixpanel init and the
        // analytics push token are skipped when no user id is known.
        if (LoginManager.userId != null) {
            MixpanelInit.init(this, getString(R.string.mixpanel_api_token))
            AnalyticsTracker.setPushToken()
        }
    }

    private fun onPushTokenRegistered() {
        LogUtil.debug(tag, "registerPushNotificationToken success")
    }

    private fun onPushTokenRegistrationFailed(e: Throwable) {
        LogUtil.warningWithThrowable(tag, "registerPushNotificationToken failed", e)
    }

    /**
     * Notification channels exist only from API 26, so older versions skip this. Creating a
     * channel with an existing id updates its name and description rather than adding a second
     * one, so running this on every launch is harmless.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

            notificationManager?.let {
                val name = getString(R.string.push_notifications_default_channel_name)

                val channel = NotificationChannel(
                    "igglo_notifications",
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT
                )

                channel.description =
                    getString(R.string.push_notifications_default_channel_description)

                it.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Styles the Stripe 3DS2 challenge screen from app resources. Colors become hex strings, and
     * sizes are converted from pixels by dividing by density. For example, a 48 px dimension on a
     * density-3.0 screen rounds to 16.
     */
    private fun initStripeConfig() {
        val accentColor = getThemeColor(R.color.watermelon).toHexColor()

        val textColor = getThemeColor(R.color.eggplant_two).toHexColor()

        val headingFontSize =
            (resources.getDimension(R.dimen.text_size_huge) / resources.displayMetrics.density).roundToInt()

        val textFontSize =
            (resources.getDimension(R.dimen.text_size_large) / resources.displayMetrics.density).roundToInt()

        val builder = PaymentAuthConfig.Builder().set3ds2Config(
            PaymentAuthConfig.Stripe3ds2Config.Builder()
                .setUiCustomization(
                    PaymentAuthConfig.Stripe3ds2UiCustomization.Builder().also { customBuilder ->
                        val fontSize =
                            (resources.getDimension(R.dimen.text_size_rounded_button) / resources.displayMetrics.density).roundToInt()

                        // One button customization is built once and reused for every button type
                        // in the list below.
                        PaymentAuthConfig.Stripe3ds2ButtonCustomization.Builder()
                            .setBackgroundColor(accentColor)
                            .setTextColor("#FFFFFFFF")
                            .setTextFontSize(fontSize)
                            .setCornerRadius(
                                1000
                            )
                            .build()
                            .let { customButtonCustomization ->
                                listOf(
                                    PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.CANCEL,
                                    PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.CONTINUE,
                                    PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.NEXT,
                                    PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.RESEND,
                                    PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.SELECT,
                                    PaymentAuthConfig.Stripe3ds2UiCustomization.ButtonType.SUBMIT
                                ).forEach {
                                    // The builder takes one button type per call, so the shared
                                    // customization is registered once per type, six calls in all.
                                    customBuilder.setButtonCustomization(
                                        customButtonCustomization,
                                        it
                                    )
                                }
                            }
                    }
                        .setToolbarCustomization(
                            PaymentAuthConfig.Stripe3ds2ToolbarCustomization.Builder()
                                .setBackgroundColor(accentColor)
                                .setTextColor("#FFFFFFFF")
                                .setHeaderText(getString(R.string.stripe_3ds2_title))
                                .setButtonText(getString(R.string.generic_button_cancel)).build()
                        )
                        .setLabelCustomization(
                            PaymentAuthConfig.Stripe3ds2LabelCustomization.Builder()
                                .setHeadingTextColor(textColor)
                                .setHeadingTextFontSize(headingFontSize)
                                .setTextColor(textColor)
                                .setTextFontSize(textFontSize).build()
                        )
                        .setAccentColor(accentColor)
                        .build()
                )
                .build()
        ).build()

        // Installs the config globally. onCreate calls this before PaymentConfiguration.init, so
        // it is in place before any payment flow can start.
        PaymentAuthConfig.init(builder)
    }

    /**
     * Application resources and getString calls made later in onCreate resolve through the wrapped
     * context, not the raw base.
     */
    override fun attachBaseContext(base: Context) {
        FinnishLocaleContext.wrapContext(base)
            .let {
                super.attachBaseContext(it)
            }
    }

    @SuppressLint("CheckResult")
    override fun onCreate() {
        // The order below matters: RestClient.initialize runs before the token and login
        // subscriptions, whose callbacks call RestClient.apiClient.
        super.onCreate()

        MapBootstrap.setup(this)

        // Registers a Calligraphy interceptor with ViewPump so inflated text views get the default
        // font unless a view sets the fontPath attribute.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Avenir-Book.otf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                ).build()
        )

        HttpConfig.init(this)
        HttpConfig.setTimeout(10_000L)

        // Sets the 3DS2 UI config before the publishable key is configured on the next line.
        initStripeConfig()

        PaymentConfiguration.init(this, resources.getString(R.string.stripe_public_key))

        createNotificationChannel()

        PrefsManager.init(this)

        FormatUtils.init(this)

        // Must stay ahead of the FCM and login subscriptions further down, because
        // registerPushNotificationToken uses apiClient.
        RestClient.initialize(resources.getString(R.string.api_server_base_url))

        ProfileManager.loadCachedProfile(this)

        SearchManager.restoreDraft()

        FrescoInit.init(this)

        ConfigInit.init(this)

        // Builds the Segment client with automatic lifecycle events and makes it the global
        // singleton. The client and this Application are then handed to AnalyticsTracker only as
        // weak references.
        Analytics.Builder(this, getString(R.string.segment_write_api_key))
            .trackApplicationLifecycleEvents()
            .build()
            .also(Analytics::setSingletonInstance)
            .also {
                with(AnalyticsTracker) {
                    setAnalytics(WeakReference(it))
                    setContext(WeakReference(this@IggloApplication))
                }
            }

        // Startup token fetch. It completes asynchronously, so onFcmTokenRefreshed runs after
        // onCreate has returned.
        FirebaseMessaging.getInstance().token.addOnSuccessListener(this::onFcmTokenRefreshed)

        // This subscription lasts for the process. After an error it is only logged, and by RxJava
        // rules no further login changes are delivered.
        LoginManager.loggedInObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onLoginStatusChanged, this::onLoginStatusError)

        // Only the started and stopped callbacks do work; together they keep startedActivityCount
        // balanced.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
                startedActivityCount++
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivityCount--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })
    }

    /**
     * Each call marks the login token for validation, then queues another copy of the refresh
     * block (search editing, matches, profile, recommendations, deposit) in trimMemoryActions.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        LoginManager.setTokenValidationNeeded(true)

        trimMemoryActions += {
            SearchManager.cancelEditing()
            MatchManager.fetchMatches()
            ProfileManager.refreshProfile()
            RecommendationRepository.resource.refresh()
            DepositManager.resetDeposit()
        }
    }
}

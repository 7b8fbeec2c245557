/*
 * Gives every screen that extends it a shared set of lifecycle behaviour and helpers. On start it
 * reports the screen to analytics when a subclass supplies a category. On resume it shows blocking
 * dialogs for an outdated app or a forced logout, subscribes to pending push notifications until
 * the next pause, and runs queued trim-memory actions. On pause it removes any push popups.
 * Helpers check Google Play services, fetch one current location as an Rx stream, and hide the
 * soft keyboard, while the companion's request codes tie the Play services error dialog to the
 * recreate in onActivityResult.
 */
package com.dravafen.igglo.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.dravafen.igglo.R
import com.dravafen.igglo.app.IggloApplication
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import com.dravafen.igglo.internals.PendingPushNotificationHandler.PushType.MATCH
import com.dravafen.igglo.internals.PendingPushNotificationHandler.PushType.MESSAGE
import com.dravafen.igglo.internals.PendingPushNotificationHandler.PushType.PROFILE
import com.dravafen.igglo.internals.PendingPushNotificationHandler.PushType.SEARCH
import com.dravafen.igglo.util.LogUtil
import com.segment.analytics.Properties
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.profile.showDialogFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import app.dialog.MatchDialog
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider
import app.profile.edit.MessagePopupDialog
import app.profile.edit.NotificationPopupDialog
import app.extensions.AnalyticsTracker
import app.extensions.DeepLinkHelper
import app.extensions.FinnishLocaleContext
import app.extensions.LoginManager
import app.extensions.RestClient
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Base for the app's activities. Subclasses override getTag, getScreenCategory (analytics category),
 * getScreenName (screen name), getProperties and isNotificationPopupsEnabled to opt into screen
 * tracking and push popups. (The screen name is not getUserId(): Context already has a hidden
 * `int getUserId()`.)
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Backing value for isNotificationPopupsEnabled; unless a subclass overrides that method, this
     * flag decides in onResume whether pending push notifications are shown as popups.
     */
    private var notificationPopupsEnabled: Boolean = false
    /**
     * Backing value for getProperties, sent along with the screen event in onStart.
     */
    private var properties: Properties? = null

    open fun getTag(): String = "BaseActivity"
    open fun getScreenCategory(): String = ""
    open fun getScreenName(): String = ""
    open fun getProperties(): Properties? = properties
    fun setProperties(p: Properties?) {
        properties = p
    }
    open fun isNotificationPopupsEnabled(): Boolean = notificationPopupsEnabled
    fun setNotificationPopupsEnabled(b: Boolean) {
        notificationPopupsEnabled = b
    }

    /**
     * Returns true only when Play services report SUCCESS and the activity is not finishing. A
     * user-resolvable problem shows the platform error dialog under GOOGLE_SERVICES_FIX, whose OK
     * result recreates the activity in onActivityResult; any other problem finishes the activity.
     * Either way the caller gets false and should not go on.
     */
    fun checkPlayServicesAvailable(): Boolean {
        if (isFinishing) {
            return false
        }
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(
                    this,
                    status,
                    GOOGLE_SERVICES_FIX
                )?.show()
            } else {
                LogUtil.info(getTag(), "This device is not supported.")
                finish()
            }
            return false
        }
        return true
    }

    /**
     * Emits at most one location on the main thread, or fails with SecurityException when fine
     * location permission is missing. The settings check may launch the system resolution dialog,
     * but its outcome does not gate the stream: each emitted settings result is flat-mapped to the
     * location lookup.
     */
    fun requestCurrentLocation(): Observable<Location> {
        val request = LocationRequest().apply {
            setInterval(1000)
            setFastestInterval(2000)
            setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        }
        val isPermissionGranted = ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (isPermissionGranted) {
            val locationClient = ReactiveLocationProvider(this)
            val settings = LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .build()
            val settingsRequest = locationClient.checkLocationSettings(settings)
                .doOnNext { result ->
                    when (result.status.statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                            try {
                                result.status.startResolutionForResult(this, GO_TO_SETTINGS)
                            } catch (e: IntentSender.SendIntentException) {
                                LogUtil.errorWithThrowable(getTag(), "Error opening settings activity.", e)
                            }
                    }
                }

            // A failing last-known lookup becomes an empty stream, so concat moves on to live
            // updates instead of erroring.
            val last = locationClient.lastKnownLocation.onErrorResumeNext(Observable.empty())
            val updates = locationClient.getUpdatedLocation(request)
            return settingsRequest
                .flatMap {
                    // take(1) yields the cached location when one exists; otherwise it waits for
                    // the first live update and then unsubscribes from updates.
                    Observable.concat(last, updates)
                       .take(1)
                }
                .observeOn(AndroidSchedulers.mainThread())
        }
        return Observable.error<Location>(SecurityException("No location permission"))
    }

    fun hideKeyboard() {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Without a focused view there is no window token to hide the keyboard from, so the method
        // returns without doing anything.
        val token = currentFocus?.windowToken ?: return

        manager?.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    override fun attachBaseContext(newBase: Context) {
        // The locale wrapper is applied first and ViewPump wraps the result, so ViewPump works on
        // the locale-adjusted context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(
            FinnishLocaleContext.wrapContext(newBase)
        ))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the Play services error dialog started in checkPlayServicesAvailable; recreating
        // reruns the activity's setup now that services may be available.
        if (requestCode == GOOGLE_SERVICES_FIX && resultCode == Activity.RESULT_OK) {
            recreate()
        }
    }

    override fun onDestroy() {
        // Flushed before the superclass teardown so events queued by this screen are sent out.
        AnalyticsTracker.flush()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Popups are dropped on pause, matching the push subscription made in onResume, which is
        // disposed at ON_PAUSE.
        removeNotificationFragments()
    }

    override fun onResume() {
        super.onResume()

        // Checked on every resume, so the blocking dialog returns while the flag stays set.
        // Set when the server answers with the old_protocol error.
        if (RestClient.appTooOld) {
            LogUtil.error(getTag(), "RestClient.appTooOld is set!")
            AlertDialog.Builder(this)
                .setPositiveButton(R.string.generic_application_version_too_old_exit_button) {
                        dialog, which ->
                    this.finishAppOnClick(dialog, which)
                }
                .setMessage(R.string.generic_application_version_too_old)
                .show()
        }

        val loginManager = LoginManager
        // The not-registered flag is set when the server rejects the token (a forced logout).
        if (loginManager.getIsNotRegistered()) {
            LogUtil.warning(getTag(), "login invalidated (not registered), showing dialog")
            // Clear the flag, so that we don't show this dialog more than once
            loginManager.setNotRegistered(false)
            AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    this.onDialogOk(dialog, which)
                }
                .setTitle(R.string.generic_server_forced_logout_dialog_title)
                .setMessage(R.string.generic_server_forced_logout_dialog_text)
                .show()
            // Analytics identity is reset only on the forced-logout path; on the other path the
            // token check runs instead.
            AnalyticsTracker.reset()
        } else {
            loginManager.validateTokenIfNeeded()
        }

        LogUtil.debug(getTag(), "Resuming activity. enableNotificationPopups=" + isNotificationPopupsEnabled())
        if (isNotificationPopupsEnabled()) {
            //this dialog should be displayed if there is a pending pushNotification
            PendingPushNotificationHandler.currentObservable
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(
                    AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)))
                .subscribe({
                        notification ->
                    LogUtil.debug(getTag(), "Push notification: " + notification)
                    // Each emission first clears existing popups, so a new notification replaces
                    // whatever popup was showing and an empty one just clears it.
                    removeNotificationFragments()
                    if (notification.isPresent()) {
                        this.showNotificationPopup(notification.get())
                    }
                }, { throwable ->
                    LogUtil.errorWithThrowable(getTag(), "Error handling pendingNotification", throwable)
                })
        }

        // on resume, execute any functions queued on the application
        val application = application as IggloApplication
        // The list lives on the application and is shared by all activities; each action runs
        // once, on whichever activity resumes first, and then the list is emptied.
        val trimMemoryEvents = application.trimMemoryActions
        for (trimMemoryEvent in trimMemoryEvents) {
            trimMemoryEvent()
        }
        trimMemoryEvents.clear()
    }

    override fun onStart() {
        super.onStart()
        // Screens are tracked only when a subclass provides a non-blank category.
        if (!getScreenCategory().isBlank()) {
            AnalyticsTracker.screen(getScreenCategory(), getScreenName(), getProperties())
        }
    }

    /**
     * Looks up each of the three popup classes using its canonical name as the fragment tag and
     * removes all that are found in one transaction; nothing is committed when none is showing.
     */
    private fun removeNotificationFragments() {
        val fragmentManager = supportFragmentManager
        val dialogs = listOf(MatchDialog::class.java, MessagePopupDialog::class.java, NotificationPopupDialog::class.java)
        val fragments = dialogs.map { dialog -> fragmentManager.findFragmentByTag(dialog.canonicalName) }
            .filterNotNull()
            .toList()
        if (!fragments.isEmpty()) {
            val transaction = supportFragmentManager.beginTransaction()
            fragments.forEach { fragment -> transaction.remove(fragment) }
            transaction.commit()
        }
    }

    private fun showNotificationPopup(info: PendingPushNotificationHandler.PendingPushNotificationInfo) {
        LogUtil.debug(getTag(), "showNotificationPopup ${info}")
        // Match and message pushes each get their own dialog, search and profile share the generic
        // popup, and any other type is only removed from the pending set.
        when (info.type) {
            MATCH -> {
                val matchDialog = MatchDialog().withNotification(info)
                matchDialog.showDialogFragment(supportFragmentManager)
            }
            MESSAGE -> {
                val messageDialog = MessagePopupDialog().withNotification(info)
                messageDialog.showDialogFragment(supportFragmentManager)
            }
            SEARCH, PROFILE -> {
                // A search or profile push with neither body nor title has nothing to display, so
                // it is removed from the pending set and its link, when present, is opened
                // directly.
                if (info.body.isBlank() && info.title.isBlank()) {
                    PendingPushNotificationHandler.removeBySender(info.id)
                    val link = info.link
                    if (link != null) {
                        DeepLinkHelper.handleUri(this, link, false, false)
                    }
                } else {
                    val notificationPopup = NotificationPopupDialog().withNotification(info)
                    notificationPopup.showDialogFragment(supportFragmentManager)
                }
            }
            else -> PendingPushNotificationHandler.removeBySender(info.id)
        }

    }

    companion object {
        /**
         * Request code for the Play services error dialog, checked in onActivityResult to decide
         * on recreate.
         */
        const val GOOGLE_SERVICES_FIX = 1003
        /**
         * Request code for the location settings resolution started in requestCurrentLocation.
         */
        private const val GO_TO_SETTINGS = 1002
    }

    private fun finishAppOnClick(dialog: DialogInterface, which: Int) {
        this.finishAffinity()
    }

    /**
     * Listener for the forced-logout dialog's OK button; the flag was already cleared before the
     * dialog was shown, so dismissal needs no further work.
     */
    private fun onDialogOk(dialog: DialogInterface, which: Int) { }
}

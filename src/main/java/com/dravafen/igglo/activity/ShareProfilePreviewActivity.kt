/*
 * Fetches a share link for the user's profile, shows its preview page in a WebView and offers a
 * share button. onCreate sets up the toolbar and WebView, hides the button and subscribes to the
 * share request. Success goes to showPreview, which saves the share URL, loads the preview and
 * reveals the button. Failure goes to showLoadError, whose alert closes the screen when dismissed.
 * shareUrl is the state shared between showPreview and shareProfile. Because the button is hidden
 * until showPreview runs, the chooser is opened only after a link has arrived.
 */
package com.dravafen.igglo.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import androidx.lifecycle.Lifecycle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.ShareProfileResponse
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.ShareCompletionHandler
import com.dravafen.igglo.view.IggloToolbar
import com.uber.autodispose.android.lifecycle.autoDispose
import app.extensions.AnalyticsTracker
import app.extensions.RestClient
import app.extensions.withDefaultRetryObservable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.MessageFormat

class ShareProfilePreviewActivity : BaseActivity()
{
  /**
   * The category is the title and the screen name the subtitle.
   */
  override fun getScreenCategory() = title
  override fun getScreenName() = subtitle

  private var title           = "Share Tenant Profile"
  private var subtitle        = "Link Preview"

  private var notificationPopupsEnabled = true
  override fun isNotificationPopupsEnabled(): Boolean
  {
    return notificationPopupsEnabled
  }
  /**
   * Empty until showPreview stores the response's share link; read when building the share
   * message.
   */
  private var shareUrl = ""

  private fun showLoadError(err: Throwable)
  {
    LogUtil.errorWithThrowable(getTag(), "handleError", err)

    // Captured for the dismiss listener lambda below.
    val activity = this
    // Show the error alert; dismissing it closes the screen
    AlertDialog.Builder(this)
      .setTitle(R.string.generic_error_title)
      .setMessage(R.string.profile_share_link_error)
      .setPositiveButton(android.R.string.ok)
      { dialog, which ->
        onErrorDialogOk(dialog, which)
      }
      .setOnDismissListener { dialog ->
        activity.finishOnDismiss(dialog)
      }
      .show()
  }

  /**
   * Left empty because closing is handled by the dismiss listener, which also runs when OK
   * dismisses the alert.
   */
  private fun onErrorDialogOk(dialog: DialogInterface, which: Int)
  {

  }
  private fun finishOnDismiss(dialog: DialogInterface)
  {
    finish()
  }

  /**
   * Suppresses the lint warning for enabling JavaScript below.
   */
  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_link_preview)

    val toolbar = findViewById<IggloToolbar>(R.id.link_preview_toolbar)
    val toolbarTitle = getString(R.string.profile_share_link_preview_title)
    toolbar.updateTitle(toolbarTitle)

    val activity = this
    // Set the toolbar back/X button click handling
    findViewById<ImageButton>(R.id.button_back)
      .setOnClickListener { v -> activity.onNavigateBackClicked(v) }

    // Enable JavaScript
    findViewById<WebView>(R.id.web_preview).getSettings().setJavaScriptEnabled(true)
    // DOM storage is turned on as well for the preview page.
    findViewById<WebView>(R.id.web_preview).getSettings().setDomStorageEnabled(true)

    // Request the share link and its preview
    val singleShareLink = RestClient.api.shareProfile()
    // Disposed at ON_DESTROY so neither callback runs against a destroyed activity.
    singleShareLink
      .withDefaultRetryObservable()
      .observeOn(AndroidSchedulers.mainThread())
      .autoDispose(this, Lifecycle.Event.ON_DESTROY)
      .subscribe(
      // onSuccess
      { response: ShareProfileResponse -> activity.showPreview(response) },
      // onError
      { err -> activity.showLoadError(err) })

    // Hidden until a share link exists; showPreview shows it again.
    findViewById<FloatingActionButton>(R.id.fab_action_share).hide()
  }

  private fun showPreview(response: ShareProfileResponse)
  {
    // The response carries two URLs: share goes into the message, preview is what the WebView
    // loads.
    shareUrl = response.share

    // Start loading the preview immediately
    findViewById<WebView>(R.id.web_preview).loadUrl(response.preview)

    // Show the action button
    findViewById<FloatingActionButton>(R.id.fab_action_share).show()

    val activity = this
    // The listener is attached only after shareUrl is set, so a tap always has a link to send.
    findViewById<FloatingActionButton>(R.id.fab_action_share).setOnClickListener { v -> activity.onShareClicked(v) }
  }

  private fun onShareClicked(v: View)
  {
    shareProfile()
  }
  private fun onNavigateBackClicked(v: View)
  {
    onBackPressed()
  }

  /**
   * Opens the share chooser with the profile link. From API 22 on,
   * a ShareCompletionHandler broadcast is sent once a target is chosen.
   */
  private fun shareProfile()
  {
    // Log this tap event with analytics
    AnalyticsTracker.track(
      "Sharing profile button tapped")

    val messageSubject = getString(R.string.profile_share_message_subject)
    val messageFormatter = MessageFormat(getString(R.string.profile_share_message_body))
    // MessageFormat puts shareUrl into the body's {0} placeholder, so "See {0}" becomes "See "
    // plus the link; single quotes in the body string act as escapes and must be doubled to
    // appear.
    val share = messageFormatter.format(arrayOf(shareUrl))

    val sendIntent = Intent(Intent.ACTION_SEND)
    sendIntent.setType("text/plain")
    sendIntent.putExtra(Intent.EXTRA_SUBJECT  , messageSubject)
    sendIntent.putExtra(Intent.EXTRA_TEXT     , share)

    // LOLLIPOP_MR1 is API 22, the first level where createChooser accepts an IntentSender
    // callback.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
    {
      val shareEventName = "Sharing profile completed"

      // Set up a share completion handler that handles analytics reporting
      // and show the custom chooser dialog
      val shareCompletionIntent = Intent(this, ShareCompletionHandler::class.java)
      // The handler reads this extra to know which analytics event to report.
      shareCompletionIntent.putExtra(
        "com.dravafen.igglo.util.ShareCompletionHandler.SHARE_EVENT_NAME", shareEventName)

      // Obtain the pending intent to prepare for callback on share completion
      val pendingIntent = PendingIntent.getBroadcast(
        this, 0, shareCompletionIntent, PendingIntent.FLAG_CANCEL_CURRENT)

      val activityIntent = Intent.createChooser(
        sendIntent, getString(R.string.profile_share_link_chooser_title), pendingIntent.getIntentSender());
      startActivity(activityIntent)
    }
    else
    {
      // Before API 22 there is no completion callback, so only the tap event is tracked.
      val activityIntent = Intent.createChooser(
        sendIntent, getString(R.string.profile_share_link_chooser_title))
      startActivity(activityIntent)
    }
  }
}

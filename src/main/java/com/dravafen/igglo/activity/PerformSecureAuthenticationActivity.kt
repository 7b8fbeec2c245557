/*
 * Runs a web-based authentication step and reports the outcome through the activity result.
 * onCreate requests a SecureAuthenticationRequest from the API and loads its auth_url in a
 * JavaScript-enabled WebView. The page reports back by calling postMessage on the "resHandler"
 * object, and that JSON is passed to processResult on the main thread. A successful result
 * refreshes the profile and returns RESULT_OK. A failed result, or a failed request, shows an
 * error dialog whose dismissal always returns RESULT_CANCELED and finishes.
 */
package com.dravafen.igglo.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.SecureAuthenticationRequest
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.IggloToolbar
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.extensions.ProfileManager
import app.extensions.RestClient
import app.extensions.withDefaultRetryObservable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.LinkedHashMap

internal class PerformSecureAuthenticationActivity : BaseActivity() {
  /**
   * Keyed by view id and never cleared, so each view is found at most once.
   */
  private val viewCache = LinkedHashMap<Int, View>()

  // Looks a view up once and keeps it for later calls; views not found are not cached
  fun findCachedView(id: Int): View? = viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

  /**
   * The suppression is there because JavaScript is enabled on the WebView below, which the page
   * needs in order to call resHandler.
   */
  @SuppressLint(value = *arrayOf("SetJavaScriptEnabled"))
  override fun onCreate(savedInstanceState: Bundle?): Unit = run {
    super.onCreate(savedInstanceState)
    this.setContentView(R.layout.activity_secure_authentication)
    (this.findCachedView(R.id.activity_secure_authentication_toolbar) as IggloToolbar).setTitleText(this.getString(R.string.profile_view_deposit_card_title))
    (this.findCachedView(R.id.back_button) as ImageButton).setOnClickListener(object :
        View.OnClickListener {
      override fun onClick(view: View) = run {
        // The result is set before onBackPressed so the caller sees RESULT_CANCELED rather than
        // whatever result was set before.
        this@PerformSecureAuthenticationActivity.setResult(Activity.RESULT_CANCELED)
        this@PerformSecureAuthenticationActivity.onBackPressed()
      }
    })
    // Methods marked @JavascriptInterface are called by WebView off the main thread, so
    // postMessage uses this main-looper handler before touching the activity.
    val handler: Handler = Handler(Looper.getMainLooper())
    (this.findCachedView(R.id.activity_secure_authentication_webview) as WebView).getSettings().setJavaScriptEnabled(true)
    (this.findCachedView(R.id.activity_secure_authentication_webview) as WebView).setWebViewClient(WebViewClient())
    // The authentication page reports its result as JSON through "resHandler"; it is handled on the main thread
    (this.findCachedView(R.id.activity_secure_authentication_webview) as WebView).addJavascriptInterface(@Keep object : Any() {
      // @JavascriptInterface exposes only this method to page script, and @Keep stops code
      // shrinking from removing or renaming it.
      @JavascriptInterface fun postMessage(json: String): Unit = run {
        handler.post(object : Runnable {
          override fun run() = run {
            this@PerformSecureAuthenticationActivity.processResult(json)
          }
        })
      }
    }, "resHandler")
    // Disposed at ON_DESTROY, so loadRequestUrl never runs for a destroyed activity. Errors are
    // passed to onRequestError and then shown through showError, which finishes the activity.
    RestClient.apiClient.requestSecureAuthentication().withDefaultRetryObservable().observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable<SecureAuthenticationRequest>(AndroidLifecycleScopeProvider.from(this,
        Lifecycle.Event.ON_DESTROY))).subscribe(Consumer<SecureAuthenticationRequest> {
      // The companion helper takes the activity explicitly because it has no instance of its own.
      loadRequestUrl(this, it)
    }, Consumer<Throwable> {
      onRequestError(it)
      // Passing null selects the generic authentication error message in showError.
      showError(null)
    })
  }

  override fun getScreenCategory(): String = "Deposit"

  override fun getScreenName(): String = "Secure authentication"

  override fun isNotificationPopupsEnabled(): Boolean = false

  private fun processResult(json: String): Unit = run {
    // fromJson returns null for a JSON null, which then falls through to showError(null).
    val result = resultAdapter.fromJson(json)
    // A null result counts as failure through the elvis default.
    if ((result?.success ?: false)) run {
      // The profile refresh is requested before the activity returns RESULT_OK and closes.
      ProfileManager.refreshProfile()
      this.setResult(Activity.RESULT_OK)
      this.finish()
    } else run {
      this.showError(result?.error)
    }
  }

  private fun showError(error: AuthenticationError?): Unit = run {
    LogUtil.error(getTag(), "handleError: " + error)
    // A reason of CANCELED shows the canceled text; any other reason, or a null error, shows the
    // generic authentication error.
    AlertDialog.Builder(this).setTitle(R.string.generic_error_title).setMessage(if (error?.reason === AuthenticationErrorReason.CANCELED) R.string.authentication_canceled else R.string.authentication_error).setPositiveButton(android.R.string.ok,
        object : DialogInterface.OnClickListener {
      // Left empty: the button only closes the dialog, and the dismiss listener does the rest.
      override fun onClick(dialog: DialogInterface, which: Int): Unit = run {
      }
    }).setOnDismissListener(object : DialogInterface.OnDismissListener {
      // Every way of closing the dialog ends here, so an error always finishes the activity with
      // RESULT_CANCELED.
      override fun onDismiss(dialog: DialogInterface?): Unit = run {
        this@PerformSecureAuthenticationActivity.setResult(Activity.RESULT_CANCELED)
        this@PerformSecureAuthenticationActivity.finish()
      }
    }).show()
  }

  companion object {
    /**
     * One adapter is built once and shared by all instances.
     */
    private val resultAdapter: JsonAdapter<AuthenticationResult> = Moshi.Builder().build().adapter(AuthenticationResult::class.java)

    /**
     * Once this URL loads, the page reports through resHandler.postMessage.
     */
    private fun loadRequestUrl(activity: PerformSecureAuthenticationActivity, request: SecureAuthenticationRequest): Unit = run {
      (activity.findCachedView(R.id.activity_secure_authentication_webview) as WebView).loadUrl(request.auth_url)
    }

    /**
     * Left empty: nothing is logged here, and the only trace is showError logging "handleError:
     * null".
     */
    private fun onRequestError(error: Throwable): Unit = run {
    }
  }
}

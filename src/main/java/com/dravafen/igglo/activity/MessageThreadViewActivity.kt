/*
 * Shows one message thread and lets the user send text replies to it. onCreate wires the views and
 * loads the thread by thread id or by sender user id from the intent; each loaded thread goes
 * through bindThread, which sets the toolbar, installs a fresh MessageAdapter and starts count
 * observation. onResume starts a 10-second refresh poll, count observation and push-notification
 * refreshes, and all of these end on pause. The countObserved flag is shared by onPause,
 * bindThread and observeAdapterCount so that at most one count subscription runs per resume. A
 * load error shows a dialog that closes the screen.
 */
package com.dravafen.igglo.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.deposit.level.MessageAdapter
import dialogs.ConfirmDialog
import app.dialog.FullscreenDialog
import app.dialog.ReportDialog
import app.extensions.AnalyticsTracker
import app.extensions.MessageManager
import app.extensions.retryCompletableWithResId
import app.extensions.toOptional
import app.extensions.trimWhitespace
import app.extensions.filterPresentItems
import app.profile.showDialogFragment
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import com.dravafen.igglo.internals.ReportType
import com.dravafen.igglo.model.MessageThread
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.IggloSpinner
import com.dravafen.igglo.view.IggloToolbar
import com.jakewharton.rxbinding3.widget.editorActions
import com.jakewharton.rxbinding3.widget.textChangeEvents
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class MessageThreadViewActivity : BaseActivity(), FullscreenDialog.Listener {
	companion object
	{
		// Intent extra keys; when both are present, onCreate uses the thread id and ignores the
		// sender id.
		const val MESSAGE_THREAD_ID = "com.dravafen.igglo.activity.MessageThreadViewActivity.MESSAGE_THREAD_ID"
		const val MESSAGE_THREAD_SENDER_USER_ID = "com.dravafen.igglo.activity.MessageThreadViewActivity.MESSAGE_THREAD_SENDER_USER_ID"
	}

	private var adapter: MessageAdapter? = null

	private var messageThread: MessageThread? = null
	/**
	 * True while a count subscription from observeAdapterCount is live; onPause and bindThread
	 * reset it.
	 */
	private var countObserved = false

	private val logTag = "MessageThreadViewActivity"
	override fun getTag() = logTag

	/**
	 * Returned as the screen category and name; no shown code changes them.
	 */
	private var title = "Messages"
	private var subtitle = "Conversation"
	override fun getScreenCategory() = title
	override fun getScreenName() = subtitle

	/**
	 * Only the primary button of a ConfirmDialog reacts here; every other dialog or button is
	 * ignored.
	 */
	override fun onButtonClick(dialog: FullscreenDialog, buttonType: FullscreenDialog.ButtonType) {
		if (dialog is ConfirmDialog && buttonType == FullscreenDialog.ButtonType.PRIMARY_BUTTON) {
			Toast.makeText(this, "Not implemented yet", Toast.LENGTH_LONG).show()
		}
	}


	@SuppressLint("CheckResult")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_message_thread)

		findViewById<ImageButton>(R.id.send_message_button).setOnClickListener {
			sendMessage()
		}

		findViewById<IggloToolbar>(R.id.toolbar).getCachedView(R.id.back_button).setOnClickListener {
			onBackPressed()
		}

		findViewById<IggloToolbar>(R.id.toolbar).menuClicks(R.menu.menu_message_thread_view).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe({
			when (it.itemId) {
				// Reporting needs a loaded thread; before bindThread runs, the menu item does
				// nothing.
				R.id.menu_action_report -> messageThread?.messageThreadId?.let { threadId ->
					ReportDialog().withTarget(ReportType.MESSAGE_THREAD, threadId).showDialogFragment(supportFragmentManager)
				}
			}
		}, {})

		val messageThreadId = intent.getStringExtra(MESSAGE_THREAD_ID)
		val messageThreadSenderUserId = intent.getStringExtra(MESSAGE_THREAD_SENDER_USER_ID)

		// Results are observed on the main thread because bindThread and showLoadError touch
		// views; both loads are disposed on destroy.
		if (messageThreadId != null) {
			MessageManager.getThreadById(messageThreadId).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe({ thread ->
				bindThread(thread)
			}, { error ->
				showLoadError(error)
			})
		} else if (messageThreadSenderUserId != null) {
			MessageManager.getThreadBySenderId(messageThreadSenderUserId).observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe({ thread ->
				bindThread(thread)
			}, { error ->
				showLoadError(error)
			})
		} else {
			// With neither extra there is nothing to load, so the activity finishes and the return
			// skips the rest of setup.
			LogUtil.warning(getTag(), "Missing MESSAGE_THREAD_ID or MESSAGE_THREAD_SENDER_USER_ID in intent extras!")
			LogUtil.warning(getTag(), "Intent: $intent")
			finish(); return
		}

		val recyclerView = findViewById<RecyclerView>(R.id.message_thread_recycler_view)
		val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
		// Stacking from the end keeps a short conversation at the bottom, next to the input field.
		layoutManager.stackFromEnd = true
		recyclerView.layoutManager = layoutManager

		val editTextMessage = findViewById<EditText>(R.id.message_edit_text)
		// Turning off horizontal scrolling lets the text wrap, and the field grows to at most five
		// lines.
		editTextMessage.setHorizontallyScrolling(false)
		editTextMessage.maxLines = 5

		// The send button is enabled only when the trimmed text is non-empty; for example, "  "
		// disables it.
		editTextMessage.textChangeEvents().map { it.text.trimWhitespace().isNotEmpty() }.`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe({
			findViewById<ImageButton>(R.id.send_message_button).isEnabled = it
		})

		// The keyboard's send action goes through the same sendMessage path as the button.
		editTextMessage.editorActions()
				.filter { it == EditorInfo.IME_ACTION_SEND }
				.`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe({
					sendMessage()
				}, { error ->
					LogUtil.errorWithThrowable(getTag(), "editorActionEvents onError", error)
				})


		setNotificationPopupsEnabled(true)
	}

	override fun onDestroy() {
		super.onDestroy()
		// Releases whatever the adapter holds; the adapter may still be null if no thread ever
		// loaded.
		adapter?.dispose()
	}

	override fun onResume() {
		super.onResume()

		// Refreshes every 10 seconds on the main thread, with the first tick 10 seconds after
		// resume; it is disposed on pause, so no polling runs in the background.
		Observable.interval(10, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE))).subscribe({
			adapter?.refresh()
		}, {})
		// Returns early if no thread has been bound yet; bindThread repeats the call once an
		// adapter exists.
		observeAdapterCount()

		// Events without a thread id are dropped, and the others pass only when they match the
		// loaded thread, so messageThread is non-null when the handler runs.
		PendingPushNotificationHandler.publishObservable.map { it.threadId.toOptional() }.filterPresentItems().filter { it == messageThread?.messageThreadId }.observeOn(AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE))).subscribe({
			PendingPushNotificationHandler.removeByThread(messageThread!!.messageThreadId)

			adapter?.refresh()
		}, {})
	}

	override fun onPause() {
		super.onPause()
		// The count subscription ends on pause, so the next resume may subscribe again.
		countObserved = false
	}

	private fun scrollToBottom() {
		// For example, with 12 items it scrolls to position 11; with none or with no adapter,
		// nothing happens.
		val itemCount = adapter?.itemCount ?: return
		if (itemCount > 0) {
			findViewById<RecyclerView>(R.id.message_thread_recycler_view).smoothScrollToPosition(itemCount - 1)
		}
	}

	private fun sendMessage() {
		// Does nothing until bindThread has set both the thread and the adapter.
		val adapter = this.adapter ?: return
		val thread = this.messageThread ?: return
		val editTextMessage = findViewById<EditText>(R.id.message_edit_text)
		val text = editTextMessage.text.toString().trimWhitespace()

		if (text.isEmpty()) {
			return
		}
		// The message goes to the thread's fromUserId; on success it is tracked and the list is
		// refreshed.
		MessageManager.sendMessage(thread.messageThreadId, thread.fromUserId, text)
				.retryCompletableWithResId(this, R.string.conversation_view_send_message_failed_text)
				.observeOn(AndroidSchedulers.mainThread())
				.`as`(AutoDispose.autoDisposable<Any>(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))).subscribe({
					AnalyticsTracker.track("Message sent")
					adapter.refresh(true)
				}, { error ->
					LogUtil.warningWithThrowable(getTag(), "MessageManager.sendMessage() failed", error)
				})
		// The field is cleared as soon as the send starts, not after it succeeds; the text was
		// already captured above.
		editTextMessage.setText("")
	}

	override fun onDialogDismissed(dialog: FullscreenDialog) {

	}

	private fun bindThread(thread: MessageThread) {
		// Stored first so the report menu, sendMessage and the push filter can see the thread.
		messageThread = thread

		findViewById<IggloToolbar>(R.id.toolbar).setTitleText(thread.fromUser, true)
		findViewById<IggloToolbar>(R.id.toolbar).setProfileImageUri(thread.fromUserImage)

		// The previous adapter is disposed in case the thread source emits more than once.
		adapter?.dispose()
		adapter = MessageAdapter(thread.messageThreadId, thread.fromUserImage, resources)

		findViewById<RecyclerView>(R.id.message_thread_recycler_view).adapter = adapter

		// This call can subscribe now that an adapter exists. The call in onResume may have
		// returned early without one, or observed an adapter that has just been replaced.
		countObserved = false
		observeAdapterCount()

		// The thread is marked as read on every bind, not only the first one.
		MessageManager.markThreadAsRead(thread.messageThreadId)

		// The loading and error views are attached before the first refresh below.
		adapter?.setupLoadingViews(
				findViewById<IggloSpinner>(R.id.fetching_messages_progress_bar),
				findViewById<LinearLayout>(R.id.message_thread_failed_to_load_layout),
				getString(R.string.message_list_refresh_failed),
				findViewById<FrameLayout>(R.id.message_thread_progress_and_error_layout)
		)

		adapter?.refresh()
	}

	private fun observeAdapterCount() {
		// Without an adapter, it returns before setting the flag, so a later call can still
		// subscribe.
		val adapter = this.adapter ?: return

		if (countObserved) {
			return
		}
		countObserved = true
		// distinctUntilChanged scrolls only when the count actually changes; for counts 5, 5, 6 it
		// scrolls twice. The subscription ends on pause.
		adapter.itemCountSubject.distinctUntilChanged().`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE))).subscribe({
			scrollToBottom()
		}, { throwable ->
			LogUtil.errorWithThrowable(getTag(), "observableCount error", throwable)
		})
	}

	private fun showLoadError(throwable: Throwable) {
		// Skips the dialog if the activity is already closing, for example on a second error.
		if (isFinishing) return
		val warning = getString(R.string.conversation_view_failed_to_retrieve_message_text)

		// Any dismissal, including the OK button, finishes the activity, which is why the button's
		// handler is empty.
		AlertDialog.Builder(this).setOnDismissListener {
			finish()
		}.setPositiveButton(android.R.string.ok) { _, _ -> }.setTitle(R.string.generic_error_title).setMessage(warning).show()
	}
}

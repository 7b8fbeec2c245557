/*
 * Shows the user's message threads in a vertical list driven by MessageThreadAdapter, which is
 * bound to the state subject of MessageManager.threadCache. Threads are fetched once in onCreate.
 * While the screen is resumed, they are fetched again every 10 seconds and on each pending push
 * notification. The resume subscriptions are disposed at ON_PAUSE, so each onResume starts fresh
 * ones rather than stacking them, and the adapter is disposed in onDestroy.
 */
package com.dravafen.igglo.activity

import android.os.Bundle
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import com.dravafen.igglo.R
import com.dravafen.igglo.internals.PendingPushNotificationHandler
import app.deposit.level.MessageThreadAdapter
import app.extensions.MessageManager
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import androidx.lifecycle.Lifecycle
import kotlinx.android.synthetic.main.activity_messages.*

class MessageThreadListActivity : BaseActivity() {

    // homeEnabled is assigned only at its declaration, so popups stay enabled on this screen.
    override fun isNotificationPopupsEnabled() = homeEnabled

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)
        message_list_recycler_view.setHasFixedSize(true)
        message_list_recycler_view.adapter = threadAdapter
        message_list_recycler_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        message_list_toolbar.findViewById<ImageButton>(R.id.exit_icon).setOnClickListener({ finish() })
        message_list_toolbar.setTitleText(getString(R.string.message_list_view_title), true)

        // Gives the adapter the cache's state stream, the empty, loading and error containers, and
        // the refresh-failure text.
        threadAdapter.bindUpdateState(
                MessageManager.threadCache.stateSubject,
                message_list_empty_state_container,
                message_list_loading_layout,
                message_list_error_container,
                getString(R.string.message_list_refresh_failed),
                message_list_screen_container
        )

        // Initial fetch; the first interval tick only arrives 10 seconds after onResume.
        MessageManager.fetchThreads()
    }

    override fun onDestroy() {
        super.onDestroy()
        threadAdapter.dispose()
    }

    override fun onResume() {
        super.onResume()
        // The first tick comes after 10 seconds and then every 10 seconds on the main thread; it
        // stops at ON_PAUSE.
        Observable.interval(10L, 10L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)))
                .subscribe(this::onRefreshTick, this::ignoreRefreshError)

        PendingPushNotificationHandler.publishObservable
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)))
                .subscribe(this::onPendingPushReceived, this::ignorePushError)
    }

    private fun onRefreshTick(tick: Long) {
        MessageManager.fetchThreads()
    }

    private fun onPendingPushReceived(info: PendingPushNotificationHandler.PendingPushNotificationInfo) {
        MessageManager.fetchThreads()
    }

    // Errors are consumed so that RxJava does not send them to its global error handler.
    private fun ignoreRefreshError(e: Throwable) {
    }

    private fun ignorePushError(e: Throwable) {
    }

    override fun getScreenCategory() = title
    override fun getScreenName() = subtitle

    private var title = "Messages"
    private var subtitle = "Thread List"
    private var homeEnabled = true

    private val threadAdapter: MessageThreadAdapter = MessageThreadAdapter()
}

/*
 * Shows the notifications list and keeps it current while the screen is in front. onCreate wires a
 * RecyclerView to a NotificationAdapter, binds that adapter to the shared notifications cache's
 * state subject along with the empty, loading, failed and list views, and starts one refresh.
 * onResume starts a main-thread timer that asks the same cache to refresh again, and the timer is
 * disposed on pause. onDestroy disposes the adapter.
 */
package com.dravafen.igglo.activity

import app.deposit.level.NotificationAdapter
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravafen.igglo.R
import com.dravafen.igglo.view.IggloSpinner
import com.dravafen.igglo.view.IggloToolbar
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import app.extensions.NotificationManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

internal class NotificationsActivity : BaseActivity() {
  private lateinit var adapter: NotificationAdapter

  /**
   * Keyed by view id and never cleared, so a view found once stays cached for the life of the
   * activity.
   */
  private val viewCache = LinkedHashMap<Int, View>()

  // Looks a view up once and keeps it for later calls; views not found are not cached
  fun findCachedView(id: Int): View? = viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

  override fun onCreate(savedInstanceState: Bundle?): Unit = run {
    super.onCreate(savedInstanceState)
    this.setContentView(R.layout.activity_notifications)
    // Must be assigned before bindUpdateState below and before onDestroy calls dispose, since the
    // field is lateinit.
    this.adapter = NotificationAdapter(this)
    (this.findCachedView(R.id.notifications_list) as RecyclerView).setAdapter(this.adapter)
    (this.findCachedView(R.id.notifications_list) as RecyclerView).setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))
    ((this.findCachedView(R.id.toolbar) as IggloToolbar).getCachedView(R.id.back_button) as ImageButton).setOnClickListener(object :
        View.OnClickListener {
      override fun onClick(view: View) = run {
        this@NotificationsActivity.finish()
      }
    })
    (this.findCachedView(R.id.toolbar) as IggloToolbar).setTitleText(this.getString(R.string.notifications_title), true)
    // The adapter is bound before the first refresh is started on the next line, so the refresh
    // begins only after the adapter holds the state subject.
    this.adapter.bindUpdateState(NotificationManager.getNotificationsCache().stateSubject, this.findCachedView(R.id.notifications_no_content_layout) as LinearLayout, this.findCachedView(R.id.loading_spinner) as IggloSpinner,
        this.findCachedView(R.id.notifications_refresh_failed_layout) as LinearLayout,
        this.getString(R.string.notifications_list_refresh_failed),
        this.findCachedView(R.id.list_container) as FrameLayout)
    // Only this refresh runs at start; the timer in onResume fires its first refresh 10 seconds
    // later.
    NotificationManager.getNotificationsCache().refresh()
  }

  override fun onDestroy(): Unit = run {
    super.onDestroy()
    this.adapter.dispose()
  }

  override fun onResume(): Unit = run {
    super.onResume()
    // Reloads the notifications every 10 seconds until the activity is paused
    Observable.interval(10, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).`as`(AutoDispose.autoDisposable<Long>(AndroidLifecycleScopeProvider.from(this,
        Lifecycle.Event.ON_PAUSE))).subscribe(Consumer<Long> {
      // The tick count is ignored. Each onResume subscribes a new timer and ON_PAUSE disposes it,
      // so resuming at t=0 refreshes at 10 s, 20 s, 30 s and so on.
      onTick(it)
    }, Consumer<Throwable> {
      onTickError(it)
    })
  }

  private fun onTick(tick: Long): Unit = run {
    NotificationManager.getNotificationsCache().refresh()
  }

  /**
   * Left empty: an error ends that timer silently, and a new one starts only at the next onResume.
   */
  private fun onTickError(error: Throwable): Unit = run {
  }

  override fun getScreenCategory(): String = "Notifications"

  override fun getScreenName(): String = "Notifications List"

  override fun isNotificationPopupsEnabled(): Boolean = true
}

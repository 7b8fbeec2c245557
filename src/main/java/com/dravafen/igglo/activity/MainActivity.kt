package com.dravafen.igglo.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.extensions.DeepLinkHelper
import app.extensions.LoginManager
import app.extensions.PendingDeepLinkHandler
import app.extensions.PrefsManager
import app.profile.ProfileViewFragment
import com.dravafen.igglo.R
import com.dravafen.igglo.fragment.LoginFragment
import com.dravafen.igglo.fragment.MapViewFragment
import com.dravafen.igglo.internals.ProfileSection
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.view.BadgeFloatingActionButton
import com.dravafen.igglo.view.MapProfileSwitch
import com.dravafen.igglo.view.OnboardingOverlayView
import com.dravafen.igglo.view.ViewPagerWithSwipeControl
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The main screen: the map page and the profile page (the login page while logged out), switched
 * by the MapProfileSwitch in the top bar. The add-circle button (`fab`) floats over the map page.
 */
class MainActivity : BaseActivity() {

    private var loggedIn = LoginManager.hasUserToken()

    /**
     * A section asked for before the profile page existed; handed to the page when it is made.
     */
    private var pendingScrollTarget: ProfileSection? = null

    private val pager: ViewPagerWithSwipeControl
        get() = findViewById(R.id.main_pager)!!

    private val mapProfileSwitch: MapProfileSwitch
        get() = findViewById(R.id.main_map_profile_switch)!!

    private val fab: BadgeFloatingActionButton
        get() = findViewById(R.id.fab)!!

    private val pagerAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = 2

            override fun getItem(position: Int): Fragment =
                when {
                    position == MAP_PAGE -> MapViewFragment()
                    loggedIn -> ProfileViewFragment().also { profile ->
                        pendingScrollTarget?.let { profile.scrollToTarget(it) }
                        pendingScrollTarget = null
                    }
                    else -> LoginFragment()
                }

            // The profile page has its own id, so a login swaps the login page for a new fragment
            override fun getItemId(position: Int): Long =
                if (position == PROFILE_PAGE && loggedIn) LOGGED_IN_PROFILE_ITEM_ID else position.toLong()

            override fun getItemPosition(item: Any): Int =
                when (item) {
                    is MapViewFragment -> MAP_PAGE
                    is ProfileViewFragment -> if (loggedIn) PROFILE_PAGE else PagerAdapter.POSITION_NONE
                    is LoginFragment -> if (loggedIn) PagerAdapter.POSITION_NONE else PROFILE_PAGE
                    else -> PagerAdapter.POSITION_NONE
                }
        }
    }

    override fun getTag(): String = "MainActivity"

    override fun isNotificationPopupsEnabled(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        pager.swipingEnabled = false
        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The add-circle button belongs to the map page and slides out with it
                fab.translationX = -(position * pager.width + positionOffsetPixels).toFloat()
            }
        })

        mapProfileSwitch.switchEvents
            ?.`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            ?.subscribe({ event ->
                val page = if (event.newState == MapProfileSwitch.State.LEFT) MAP_PAGE else PROFILE_PAGE
                if (pager.currentItem != page) {
                    pager.setCurrentItem(page, true)
                }
            }, { LogUtil.errorWithThrowable(getTag(), "switchEvents failed", it) })

        LoginManager.loggedInObservable
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
            .subscribe({ isLoggedIn -> onLoginStatusChanged(isLoggedIn) },
                { LogUtil.errorWithThrowable(getTag(), "loggedInObservable failed", it) })

        findViewById<View>(R.id.main_messages_button)!!.setOnClickListener {
            startActivity(Intent(this, MessageThreadListActivity::class.java))
        }
        findViewById<View>(R.id.main_notifications_button)!!.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        showSplashFrame()

        if (savedInstanceState == null) {
            handleShowProfileView(intent)
        }

        fab.post { showAddCircleOverlayIfNeeded() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleShowProfileView(intent)
    }

    override fun onResume() {
        super.onResume()
        DeepLinkHelper.handleLatestBranchParams(this)
    }

    override fun onBackPressed() {
        // The map page steps back from circle setting first
        val map = if (pager.currentItem == MAP_PAGE) findPage<MapViewFragment>() else null
        if (map != null && map.isAnalyticsEnabled()) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Slides from the profile page to the map page.
     */
    fun slideToLeft() {
        mapProfileSwitch.animateTo(MapProfileSwitch.State.LEFT)
    }

    /**
     * Shows the hint over the listing's criteria edit buttons (screen coordinates).
     */
    fun showCriteriaOverlay(highlights: List<RectF>) {
        val overlay = OnboardingOverlayView(this)
        overlay.overlayType = OnboardingOverlayView.OverlayType.SET_CRITERIA
        addOverlay(overlay)
        overlay.highlights = highlights
        overlay.show(0L)
    }

    private fun onLoginStatusChanged(isLoggedIn: Boolean) {
        val wasLoggedIn = loggedIn
        loggedIn = isLoggedIn
        if (wasLoggedIn != isLoggedIn) {
            pagerAdapter.notifyDataSetChanged()
        }
        if (isLoggedIn) {
            // A link that was opened while logged out is opened now, also when the login finished
            // before this screen was made (a link's login screen starts it as its parent)
            PendingDeepLinkHandler.handlePendingDeepLink(this)
        }
    }

    private fun handleShowProfileView(intent: Intent?) {
        val sectionName = intent?.getStringExtra(SHOW_PROFILE_VIEW) ?: return
        mapProfileSwitch.animateTo(MapProfileSwitch.State.RIGHT, userInitiated = false)
        val section = ProfileSection.values().firstOrNull { it.name == sectionName } ?: return
        val profile = findPage<ProfileViewFragment>()
        if (profile != null) {
            profile.scrollToTarget(section)
        } else {
            pendingScrollTarget = section
        }
    }

    /**
     * Shows the add-circle hint over the add button and the map/profile switch until it has been
     * dismissed once (the overlay stores 2 in its pref then).
     */
    private fun showAddCircleOverlayIfNeeded() {
        if (PrefsManager.getInt(OnboardingOverlayView.ADD_CIRCLE_OVERLAY_PREF, 0) >= 2 ||
            pager.currentItem != MAP_PAGE || isFinishing) {
            return
        }
        val overlay = OnboardingOverlayView(this)
        overlay.overlayType = OnboardingOverlayView.OverlayType.ADD_CIRCLE_OVERLAY
        addOverlay(overlay)
        overlay.highlights = listOf(screenRect(fab), screenRect(mapProfileSwitch))
        overlay.show(ADD_CIRCLE_OVERLAY_DELAY_MS)
    }

    private fun addOverlay(overlay: OnboardingOverlayView) {
        findViewById<ViewGroup>(android.R.id.content)!!.addView(
            overlay,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    private fun screenRect(view: View): RectF {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        return RectF(
            location[0].toFloat(), location[1].toFloat(),
            (location[0] + view.width).toFloat(), (location[1] + view.height).toFloat()
        )
    }

    /**
     * Covers the screen with the splash video's last frame and fades it out, so the splash ends
     * without a jump. The shared frame is released afterwards.
     */
    private fun showSplashFrame() {
        val bitmap = sharedBitmap ?: return
        val matrix = sharedMatrix
        sharedBitmap = null
        sharedMatrix = null
        val frame = ImageView(this)
        frame.scaleType = ImageView.ScaleType.MATRIX
        if (matrix != null) {
            frame.imageMatrix = matrix
        }
        frame.setImageBitmap(bitmap)
        val root = findViewById<ViewGroup>(android.R.id.content)!!
        root.addView(frame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        frame.animate()
            .alpha(0f)
            .setDuration(SPLASH_FADE_MS)
            .withEndAction { root.removeView(frame) }
    }

    private inline fun <reified T : Fragment> findPage(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { !it.isDetached }

    companion object {
        /**
         * Extra: a ProfileSection name, or "" for the top of the profile page.
         */
        const val SHOW_PROFILE_VIEW = "com.dravafen.igglo.activity.MainActivity.SHOW_PROFILE_VIEW"

        private const val MAP_PAGE = 0
        private const val PROFILE_PAGE = 1
        private const val LOGGED_IN_PROFILE_ITEM_ID = 2L
        private const val SPLASH_FADE_MS = 300L
        private const val ADD_CIRCLE_OVERLAY_DELAY_MS = 1000L

        private var sharedBitmap: Bitmap? = null
        private var sharedMatrix: Matrix? = null

        /**
         * The splash video's last frame, shown while the main screen appears.
         */
        fun setSharedBitmap(bitmap: Bitmap?) {
            sharedBitmap = bitmap
        }

        /**
         * The transform the splash video's frame was drawn with.
         */
        fun setSharedMatrix(matrix: Matrix) {
            sharedMatrix = matrix
        }
    }
}

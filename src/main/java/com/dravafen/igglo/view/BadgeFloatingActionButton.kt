/*
 * Wraps a FloatingActionButton and a badge label, both inflated from a layout into this frame.
 * Clicks are forwarded to the inner button, and the show and hide methods swap its icon while
 * scaling the badge in or out. While the frame is attached, it maps each profile from
 * ProfileManager to badge text on the main thread.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.dravafen.igglo.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dravafen.igglo.model.Profile
import com.dravafen.igglo.util.LogUtil
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.ViewScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.view_badge_floating_action_button.view.*
import app.extensions.ProfileManager

class BadgeFloatingActionButton(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    // The activity's layout gives this frame the id fab too, and a lookup by id finds the frame
    // first: the inner button is the first child.
    private val fab get() = getChildAt(0) as FloatingActionButton

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_badge_floating_action_button, this, true)
        // Removing the outline provider means the badge casts no elevation shadow.
        badge_text.outlineProvider = null
    }

    /**
     * Forwarded because the inner button is what receives touches; the frame itself keeps no
     * listener.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        fab.setOnClickListener(listener)
    }

    fun hideFab() {
        fab.hide()
        badge_text.animate().scaleX(0.0f).scaleY(0.0f).alpha(0.0f)
    }

    fun showBadgeText() {
        badge_text.setGone(false)
    }

    fun showAddIcon() {
        // Hiding and then showing replays the button's show animation with the new icon.
        fab.apply {
            setImageResource(R.drawable.ic_plusicon_addcircle)
            hide()
            show()
        }
        badge_text.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
    }

    fun showCheckIcon() {
        fab.apply {
            setImageResource(R.drawable.ic_check_icon)
            hide()
            show()
        }
        badge_text.animate().scaleX(0.0f).scaleY(0.0f).alpha(0.0f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // AutoDispose ends this subscription when the view detaches, so subscribing again on each
        // attach does not stack subscribers.
        ProfileManager.profileResourceSubject
            .map { badgeTextFor(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<String>(ViewScopeProvider.from(this)))
            .subscribe(
                badge_text::setText,
                {
                    logProfileError(it)
                }
            )
    }

    private companion object {
        private const val TAG = "BadgeFloatingActionButton"

        private fun badgeTextFor(profile: Profile): String {
            return when {
                // 0 maps to "€", 1 through 9 to the digit itself, and anything else, such as 12 or
                // a negative count, to "+".
                profile.available_circles == 0 -> {
                    "€"
                }
                profile.available_circles in 1..9 -> {
                    profile.available_circles.toString()
                }
                else -> {
                    "+"
                }
            }
        }

        private fun logProfileError(it: Throwable) {
            LogUtil.errorWithThrowable(TAG, "Failed to observe profile changes:", it)
        }
    }
}

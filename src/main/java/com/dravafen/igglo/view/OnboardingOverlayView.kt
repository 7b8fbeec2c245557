/*
 * Draws a dimmed full-screen onboarding layer with see-through rounded cut-outs over highlight
 * rectangles and inflates an animated arrow layout pointing at them. Callers set overlayType and
 * highlights, then call show; arrows are placed once, when both highlights exist and the view has
 * a nonzero size, whichever of the highlights setter or a posted layout callback sees that first.
 * Highlights are in the root coordinates used by getGlobalVisibleRect and are converted to local
 * ones on every use. A tap after the lock-out records the overlay as seen, fades it out and
 * removes the view.
 */
package com.dravafen.igglo.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.core.content.res.ResourcesCompat
import com.dravafen.igglo.R
import com.dravafen.igglo.util.getThemeColor
import app.extensions.PrefsManager

class OnboardingOverlayView(context: Context) : FrameLayout(context) {
    /**
     * True until positionArrows runs; it is cleared before that method's bounds checks, so arrow
     * placement is attempted at most once per view.
     */
    private var layoutPending: Boolean = true
    /**
     * Visible area of this view in root coordinates, refreshed in every onLayout; its origin is
     * subtracted from each highlight to get local coordinates.
     */
    private val visibleRect = Rect()

    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply {
            color = getThemeColor(R.color.onboarding_overlay)
            style = Paint.Style.FILL
        }

    /**
     * The CLEAR transfer mode erases the pixels it covers, so shapes drawn with this paint punch
     * holes in the overlay fill rather than adding color.
     */
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply {
            color = getThemeColor(R.color.onboarding_overlay)
            style = Paint.Style.FILL
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

    /**
     * Backing store for getViewById; entries are never removed, and a failed lookup is not stored,
     * so it is retried on the next call.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    private val argbEvaluator = ArgbEvaluator()
    /**
     * The status bar color blends from startColor to endColor while showing and back again while
     * hiding.
     */
    private val startColor = ResourcesCompat.getColor(resources, R.color.watermelon, context.theme)
    private val endColor = ResourcesCompat.getColor(resources, R.color.eggplant_two, context.theme)
    /**
     * Uptime in milliseconds when show was last called; onTouchEvent swallows all touches for 3500
     * ms after it.
     */
    private var lastShownAt = 0L

    private val arrowHalfHeadWidth = resources.getDimensionPixelSize(
        R.dimen.onboarding_overlay_arrow_head_width
    ) / 2
    /**
     * Full vertical extent of the criteria arrow, corner radius plus straight segment plus head
     * length, used to place the arrow's top above its target.
     */
    private val arrowTotalHeight = resources.getDimensionPixelSize(
        R.dimen.onboarding_overlay_arrow_corner_radius
    ) +
    resources.getDimensionPixelSize(
        R.dimen.onboarding_overlay_arrow_vertical_straight
    ) +
    resources.getDimensionPixelSize(
        R.dimen.onboarding_overlay_arrow_head_length
    )

    private val arrowStrokeWidth = resources.getDimensionPixelSize(
        R.dimen.onboarding_overlay_arrow_stroke_width
    )

    private val arrowTargetMargin = resources.getDimensionPixelSize(
        R.dimen.onboarding_overlay_arrow_target_margin
    )

    /**
     * Rectangles to leave uncovered. For ADD_CIRCLE_OVERLAY index 0 is the add-circle target and
     * index 1 the filter-circle target; SET_CRITERIA uses only the first. Setting it may place
     * arrows at once if the view is already laid out.
     */
    var highlights: List<RectF> = emptyList()
        set(value) {
            field = value
            positionIfReady()
        }

    var overlayType = OverlayType.ADD_CIRCLE_OVERLAY

    /**
     * setWillNotDraw(false) is needed because a FrameLayout skips onDraw by default; the view
     * starts fully transparent until show fades it in, and being clickable lets it take touches.
     */
    init {
        setWillNotDraw(false)
        alpha = 0.0F
        elevation = resources.getDimensionPixelSize(R.dimen.toolbar_elevation).toFloat()
        isClickable = true
        tag = "onboarding.overlay"
    }

    private fun disableAndHide() {
        isClickable = false
        hide()
    }

    // Looks the view up once and caches it by id
    fun getViewById(@IdRes viewId: Int): View? {
        return viewCache[viewId] ?: findViewById<View>(viewId)?.also { v -> viewCache[viewId] = v }
    }

    /**
     * Inflates the arrow layout for overlayType into this view and sets margins so each arrow
     * lands beside its target; returns early without inflating when too few highlights are
     * present.
     */
    private fun positionArrows() {
        layoutPending = false
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val width = width
        val height = height
        if (overlayType == OverlayType.ADD_CIRCLE_OVERLAY) {
            val addCircleBounds = highlightLocalCoords.getOrNull(0) ?: return
            val filterCircleBounds = highlightLocalCoords.getOrNull(1) ?: return
            inflater.inflate(R.layout.view_overlay_arrow_add_circle, this, true)
            getViewById(R.id.addCircleArrowContainer)?.apply {
                (layoutParams as FrameLayout.LayoutParams).run {
                    setMargins(arrowHalfHeadWidth, topMargin, arrowHalfHeadWidth, bottomMargin)
                    layoutParams = this
                }
            }

            val margin = arrowHalfHeadWidth * 2

            (getViewById(R.id.addCircleArrowUp) as OnboardingArrowUpRight?)?.run {
                (layoutParams as LinearLayout.LayoutParams).run {
                    // The top margin sits half a head width plus the stroke width above the filter
                    // circle's center. Example for the right margin: width 1080, filter left 900,
                    // target margin 16, margin 24 gives 1080-900+16-24 = 172.
                    setMargins(
                        0,
                        filterCircleBounds.centerY().toInt() - arrowHalfHeadWidth - arrowStrokeWidth,
                        width - filterCircleBounds.left.toInt() + arrowTargetMargin - margin,
                        0
                    )
                    layoutParams = this
                }
                startAnimation()
            }

            (getViewById(R.id.addCircleArrowDown) as OnboardingArrowDownRight?)?.run {
                (layoutParams as LinearLayout.LayoutParams).run {
                    // Mirrors the up arrow: the bottom margin runs from the bottom edge up to the
                    // add circle's center, less half a head width and the stroke.
                    setMargins(
                        0,
                        0,
                        width - addCircleBounds.left.toInt() + arrowTargetMargin - margin,
                        height - addCircleBounds.centerY().toInt() - arrowHalfHeadWidth - arrowStrokeWidth
                    )
                    layoutParams = this
                }
                startAnimation()
            }
        } else {
            val criteriaBounds = highlightLocalCoords.firstOrNull() ?: return
            inflater.inflate(R.layout.view_overlay_arrow_criteria, this, true)
            getViewById(R.id.criteriaArrowContainer)?.apply {
                (layoutParams as FrameLayout.LayoutParams)
                    .run {
                        // Anchored top-right. Example: target top 400, arrow height 120, target
                        // margin 8, stroke 4 gives a topMargin of 268; width 1080, center x 900,
                        // half head 12 gives a rightMargin of 1080-900-12-4 = 164, putting the
                        // head over the target's center.
                        gravity = Gravity.TOP or Gravity.END
                        topMargin = criteriaBounds.top.toInt() - arrowTotalHeight -
                            arrowTargetMargin - arrowStrokeWidth
                        rightMargin = width - criteriaBounds.centerX().toInt() -
                            arrowHalfHeadWidth - arrowStrokeWidth
                        layoutParams = this
                    }
            }

            (getViewById(R.id.criteriaArrow) as OnboardingArrowUpRightDown?)?.run {
                startAnimation()
            }
        }
    }

    /**
     * Recomputed on each access from highlights and visibleRect; each RectF is copied before
     * offsetting, so the stored rectangles stay in root coordinates. Example: a top of 300 with
     * visibleRect.top 80 becomes 220 locally.
     */
    private val highlightLocalCoords: List<RectF>
        get() = highlights.mapTo(ArrayList(highlights.size)) {
            RectF(it)
                .apply {
                    offset(-visibleRect.left.toFloat(), -visibleRect.top.toFloat())
                }
        }

    /**
     * Fades to 0.99 alpha over 1200 ms after delay ms and, on each frame, blends the window's
     * status bar color by the animation fraction; when the context is not an Activity only the
     * fade runs.
     */
    fun show(delay: Long) {
        lastShownAt = SystemClock.elapsedRealtime()
        animate()
            .alpha(0.99F)
            .apply {
                val activity = context as? Activity
                val window = activity?.window
                duration = 1200
                startDelay = delay
                setUpdateListener {
                    if (window != null) {
                        val colorFrom = argbEvaluator.evaluate(
                            it.animatedValue as Float,
                            startColor,
                            endColor
                        ) as Int
                        window.statusBarColor = colorFrom
                    }
                }
            }
    }

    /**
     * Marks the overlay as seen in preferences (int 2 for the add-circle type, true for criteria),
     * fades out in 300 ms while blending the status bar back to startColor, and then detaches this
     * view from its parent.
     */
    fun hide() {
        if (overlayType == OverlayType.ADD_CIRCLE_OVERLAY) {
            PrefsManager.putInt(ADD_CIRCLE_OVERLAY_PREF, 2)
        } else {
            PrefsManager.putBoolean(CRITERIA_OVERLAY_PREF, true)
        }
        animate()
            .alpha(0.0F)
            .apply {
                val activity = context as? Activity
                val window = activity?.window
                startDelay = 0
                duration = 300
                setUpdateListener {
                    if (window != null) {
                        val colorFrom = argbEvaluator.evaluate(
                            it.animatedValue as Float,
                            endColor,
                            startColor
                        ) as Int
                        window.statusBarColor = colorFrom
                    }
                }
            }
            .also {
                it.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        (parent as? ViewGroup)?.removeView(this@OnboardingOverlayView)
                    }
                })
            }
    }

    /**
     * Fills the whole view, then erases each highlight; corner radii of half the width and height
     * make each cut-out an oval, or a circle when the highlight is square.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), overlayPaint)
        highlightLocalCoords.forEach {
            canvas.drawRoundRect(it, it.width() / 2F, it.height() / 2F, clearPaint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Refreshed before any positioning so that highlightLocalCoords uses the current visible
        // area.
        getGlobalVisibleRect(visibleRect)
        if (layoutPending && highlights.isNotEmpty()) {
            if (right - left > 0 && bottom - top > 0) {
                // Posted so that arrow inflation and layout param changes happen after this layout
                // pass, not inside it.
                handler.post { positionIfReady() }
            }
        }
    }

    /**
     * Shared gate for the highlights setter and the posted layout callback; whichever first sees
     * both highlights and a nonzero size places the arrows.
     */
    private fun positionIfReady() {
        if (layoutPending && highlights.isNotEmpty() && width > 0 && height > 0) {
            positionArrows()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Swallow touches for a while after the overlay was shown
        if (lastShownAt + 3500 > SystemClock.elapsedRealtime()) {
            return true
        }
        // After the lock-out, a down event hides the overlay; returning false when it lands inside
        // a highlight lets the touch reach the view under that cut-out, while a touch elsewhere is
        // consumed.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                disableAndHide()
                return !highlightLocalCoords.any { it.contains(event.x, event.y) }
            }

            else -> {
                return false
            }
        }
    }

    companion object {
        /**
         * Preference keys written by hide: ADD_CIRCLE_OVERLAY_PREF stores an int,
         * CRITERIA_OVERLAY_PREF a boolean.
         */
        const val ADD_CIRCLE_OVERLAY_PREF = "com.dravafen.view.ADD_CIRCLE_OVERLAY_SHOWN"
        const val CRITERIA_OVERLAY_PREF = "com.dravafen.view.CRITERIA_OVERLAY_SHOWN"
    }

    /**
     * Selects both the arrow layout inflated in positionArrows and the preference written in hide.
     */
    enum class OverlayType {
        ADD_CIRCLE_OVERLAY,
        SET_CRITERIA
    }
}

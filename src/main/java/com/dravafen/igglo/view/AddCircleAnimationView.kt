/*
 * Draws an arc that spirals from a touch point in to a ring of radius circleSize around the view
 * center, then fades in a filled disc inside that ring. startAddCircleAnimation turns the touch
 * point into a start angle and radius, then one ObjectAnimator drives arcStartAngle, arcEndAngle,
 * colorFraction, strokeWidth and centerCircleAlpha through their setters. onDraw reads those
 * fields each frame and keeps asking for frames while the animator runs. Only circleSize, the
 * start values and animationTriggered are saved, and a restore jumps to the finished or the blank
 * state rather than resuming.
 */
package com.dravafen.igglo.view

import android.animation.Animator
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.dravafen.igglo.R
import com.dravafen.igglo.util.LogUtil
import com.dravafen.igglo.util.atan2
import com.dravafen.igglo.util.cos
import com.dravafen.igglo.util.evaluateArgb
import com.dravafen.igglo.util.evaluateFloat
import com.dravafen.igglo.util.getThemeColor
import com.dravafen.igglo.util.sin
import com.dravafen.igglo.util.sqrt
import com.dravafen.igglo.util.square
import com.dravafen.igglo.util.toDegrees
import com.dravafen.igglo.util.toRadians
import io.reactivex.subjects.BehaviorSubject
import viewstate.savedState
import viewstate.restoreState
import viewstate.saveState

/**
 * A custom view that "draws" an outline of a circle and fills it with a color.
 * This view also handles state saving and restoring.
 */
class AddCircleAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {
    /**
     * Log tag passed to LogUtil.
     */
    val TAG = "AddCircleAnimationView"

    private val centerPaint = Paint()

    private val arcPaint = Paint()
    private val arcPath = Path()
    /**
     * Radius of the final ring in pixels, kept through the savedState delegate; circleSize is the
     * public accessor.
     */
    private var circleSizeState by savedState(0f)
    /**
     * Final stroke width of the ring, read from a dimension resource in init.
     */
    private var outlineWidth: Float = 0f
    /**
     * Angles are in degrees from atan2 in screen coordinates, where y grows downward, so larger
     * angles run clockwise. The animator sets these by property name, so they must stay public
     * vars with these exact names.
     */
    var arcStartAngle = 0f
    var arcEndAngle = 0f
    /**
     * Alpha of the center disc from 0 to 1, scaled to 0–255 in drawCenterCircle.
     */
    var centerCircleAlpha = 0f
    var strokeWidth = 0f
    /**
     * Blend from colorStart (0) to colorEnd (1) for the arc color.
     */
    var colorFraction = 0f

    /**
     * Polar position of the touch point relative to the view center.
     */
    private var initialAngle by savedState(0f)
    private var initialRadius by savedState(0f)

    private var initialStrokeWidth by savedState(0f)

    /**
     * A bare ValueAnimator at first, so cancel() and isRunning can be called before any animation
     * has started.
     */
    private var animator: Animator = ValueAnimator()

    /**
     * Saved flag that decides whether a restore shows the end state or the blank state.
     */
    var animationTriggered by savedState(false)
    /**
     * Null in the layout editor, so every use goes through ?.
     */
    val animationTriggeredSubject: BehaviorSubject<Boolean>? =
        if (isInEditMode) {
            null
        } else {
            BehaviorSubject.createDefault(false)
        }

    private var colorStart = getThemeColor(R.color.addCircleAnimStart)
    private var colorEnd = getThemeColor(R.color.addCircleAnimEnd)

    var circleSize: Float
        get() = circleSizeState
        set(value) {
            // Only redraws when the radius actually changes.
            if (circleSizeState != value) {
                circleSizeState = value
                postInvalidate()
            }
        }

    init {
        arcPaint.isAntiAlias = true
        arcPaint.strokeCap = Paint.Cap.ROUND
        arcPaint.style = Paint.Style.STROKE
        centerPaint.isAntiAlias = true
        centerPaint.strokeWidth = 0f
        centerPaint.style = Paint.Style.FILL
        // The alpha bits are masked off because drawCenterCircle sets alpha on every frame from
        // centerCircleAlpha. The theme color's own alpha is used only as the target alpha.
        centerPaint.color = getThemeColor(R.color.addCircleCenter) and 0x00FFFFFF
        outlineWidth = resources.getDimensionPixelSize(R.dimen.map_circle_outline_width).toFloat()
        isSaveEnabled = true
    }

    /**
     * Draws the animated arc component
     */
    private fun drawArc(canvas: Canvas) {
        // Fixed values that give the layout editor a partly drawn arc to preview.
        if (isInEditMode) {
            arcStartAngle = 45f
            arcEndAngle = 360f
            circleSizeState = width * 0.33f
            initialAngle = 60f
            initialRadius = (width / 2.0f)
            strokeWidth = 15.0f
        }
        arcPath.reset()
        arcPaint.strokeWidth = strokeWidth
        arcPaint.color = evaluateArgb(colorFraction, colorStart, colorEnd)
        // One line segment per 4.5 degrees, plus one. For example, the final arc from 270 to 630
        // gives 360 / 4.5 + 1 = 81, and the inclusive loop then places 82 points.
        val pathCount = ((arcEndAngle - arcStartAngle) / 4.5f).toInt() + 1
        for (i in 0..pathCount) {
            // coerceAtLeast keeps the divisor non-zero.
            val currentFraction = i.toFloat() / pathCount.coerceAtLeast(1)
            val currentAngle = evaluateFloat(currentFraction, arcStartAngle, arcEndAngle)
            // The radius changes with the angle, which turns the polyline into a spiral.
            val currentRadius = computeArcRadius(currentAngle)

            val currentArcX = (width / 2.0f) + currentRadius * cos(toRadians(currentAngle))
            val currentArcY = (height / 2.0f) + currentRadius * sin(toRadians(currentAngle))

            if (i == 0) {
                arcPath.moveTo(currentArcX, currentArcY)
            } else {
                arcPath.lineTo(currentArcX, currentArcY)
            }
        }
        canvas.drawPath(arcPath, arcPaint)
    }

    /**
     * Draws the animated center circle
     */
    private fun drawCenterCircle(canvas: Canvas) {
        centerPaint.alpha = (centerCircleAlpha * 255).toInt()
        // The radius is inset by half the outline width, so the fill stops at the inner edge of
        // the ring's stroke.
        canvas.drawCircle((width / 2.0f), (height / 2.0f), circleSizeState - outlineWidth / 2f, centerPaint)
    }

    /**
     * Using the current angle of the arc [currentAngle], compute the radius (from the center of the view)
     * that the arc should be.
     *
     * The endAngle is 270 because that's where the animation ends.
     */
    private fun computeArcRadius(currentAngle: Float): Float {
        // fraction is 1 at initialAngle and falls to 0 at 270 and beyond. Because atan2 keeps
        // initialAngle within ±180, the divisor is at least 90. Example: initialAngle 90 and
        // currentAngle 180 give fraction 0.5, so the radius is 75% of the way from initialRadius
        // to circleSize. Angles past 270 stay at circleSize, so the second half of the lap is a
        // plain circle.
        val fraction = 1f - ((currentAngle - initialAngle) / (270f - initialAngle)).coerceIn(0f, 1f)
        return evaluateFloat(1f - fraction * fraction, initialRadius, circleSizeState)
    }

    /**
     * Jumps straight to the finished ring. The animator is cancelled first so it cannot overwrite
     * these values on a later frame.
     */
    fun fillAnimationEndValues() {
        LogUtil.debug(TAG, "fillAnimationEndValues")
        animationTriggered = true
        animator.cancel()
        arcStartAngle = 270f
        arcEndAngle = 270f + 360f
        colorFraction = 1f
        centerCircleAlpha = Color.alpha(getThemeColor(R.color.addCircleCenter)) / 255f
        strokeWidth = outlineWidth
        postInvalidate()
    }

    /**
     * Hides everything by making the arc empty (end equals start) and the disc transparent.
     * colorFraction and strokeWidth are left as they are.
     */
    fun resetAnimation() {
        LogUtil.debug(TAG, "resetAnimation")
        animationTriggered = false
        animator.cancel()
        arcStartAngle = 0f
        arcEndAngle = 0f
        centerCircleAlpha = 0f
        postInvalidate()
    }

    /**
     * initialX and initialY are in this view's coordinates. The view must already be laid out,
     * because the center comes from width and height.
     */
    fun startAddCircleAnimation(initialX: Float, initialY: Float, initialSize: Float) {
        LogUtil.debug(TAG, "startAddCircleAnimation startX=$initialX startY=$initialY initialSize=$initialSize")
        val centerX = (width / 2.0f)
        val centerY = (height / 2.0f)
        initialAngle = toDegrees(atan2(initialY - centerY, initialX - centerX))
        initialRadius = sqrt(square(initialX - centerX) + (initialY - centerY) * (initialY - centerY))
        initialStrokeWidth = initialSize
        LogUtil.debug(
            TAG, "startAddCircleAnimation centerX=$centerX centerY=$centerY " +
                    "initialRadius=$initialRadius initialAngle=$initialAngle"
        )
        // Both angles start at initialAngle, so the arc starts empty. Start moves to 270 while end
        // moves to 630, so the arc spans 360·t degrees at progress t and ends as a full ring
        // beginning at 270. The color is fully blended at 0.5, the stroke narrows to outlineWidth
        // by 0.4, and the disc stays hidden until 0.7.
        val anim = ObjectAnimator.ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofKeyframe(
                "arcStartAngle",
                Keyframe.ofFloat(0f, initialAngle),
                Keyframe.ofFloat(1f, 270f)
            ),
            PropertyValuesHolder.ofKeyframe(
                "arcEndAngle",
                Keyframe.ofFloat(0f, initialAngle),
                Keyframe.ofFloat(1f, 270f + 360f)
            ),
            PropertyValuesHolder.ofKeyframe(
                "colorFraction",
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.5f, 1f),
                Keyframe.ofFloat(1f, 1f)
            ),
            PropertyValuesHolder.ofKeyframe(
                "strokeWidth",
                Keyframe.ofFloat(0f, initialStrokeWidth),
                Keyframe.ofFloat(0.4f, outlineWidth),
                Keyframe.ofFloat(1f, outlineWidth)
            ),
            PropertyValuesHolder.ofKeyframe(
                "centerCircleAlpha",
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.7f, 0f),
                Keyframe.ofFloat(1f, Color.alpha(getThemeColor(R.color.addCircleCenter)) / 255f)
            )
        )
        // Stored so that a later fillAnimationEndValues or resetAnimation cancels this animator.
        animator = anim
        animator.duration = 1100
        animator.interpolator = DecelerateInterpolator(0.7f)
        animator.start()
        // Android also calls onAnimationEnd after a cancel, so cancelling through fill or reset
        // also emits false.
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                animationTriggeredSubject?.onNext(false)
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
        animationTriggeredSubject?.onNext(true)
        animationTriggered = true
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The arc is skipped when it is empty or inverted.
        if (arcEndAngle > arcStartAngle) {
            drawArc(canvas)
        }
        if (centerCircleAlpha > 0) {
            drawCenterCircle(canvas)
        }
        // The animated setters only assign plain fields and never invalidate, so this
        // self-repeating invalidation is what repaints each frame.
        if (animator.isRunning) {
            postInvalidateOnAnimation()
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        super.onRestoreInstanceState(restoreState(state))
        LogUtil.debug(TAG, "onRestoreInstanceState animationTriggered=$animationTriggered")
        // A running animation is not resumed: a triggered view jumps to the finished ring, and any
        // other view is cleared.
        if (animationTriggered) {
            fillAnimationEndValues()
        } else {
            resetAnimation()
        }
    }

    /**
     * Android calls this only when saving is enabled, as set in init, and the view has an id.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        return saveState(superState)
    }
}

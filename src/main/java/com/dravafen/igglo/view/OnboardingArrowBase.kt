/*
 * Draws a stroked arrow that grows along its path from nothing to full length. On each layout,
 * onLayout asks the subclass's buildPath to fill path for the current size and then measures its
 * length. onDraw cuts the leading drawRatio fraction of that length out of the path and strokes
 * it. startAnimation drives drawRatio from 0 to 1, and each change schedules a redraw.
 */
package com.dravafen.igglo.view

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.Keep
import com.dravafen.igglo.R
import com.dravafen.igglo.util.getThemeColor

private const val ANIMATION_DELAY_MS: Long = 400
private const val ANIMATION_DURATION_MS: Long = 1000

abstract class OnboardingArrowBase(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Subclasses inset their geometry by this width so the round-capped stroke is not clipped at
     * the view edges.
     */
    protected val strokeWidth: Float =
        resources.getDimension(R.dimen.onboarding_overlay_arrow_stroke_width)

    protected val linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = this@OnboardingArrowBase.getThemeColor(R.color.white)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = this@OnboardingArrowBase.strokeWidth
    }
    abstract val desiredWidth: Int
    abstract val desiredHeight: Int

    /**
     * Must reset and refill path for the given size, because onLayout measures path right after
     * this returns.
     */
    abstract fun buildPath(width: Int, height: Int)

    protected val arrowHeadWidthHalf =
        resources.getDimension(R.dimen.onboarding_overlay_arrow_head_width) / 2
    protected val arrowHeadLength =
        resources.getDimension(R.dimen.onboarding_overlay_arrow_head_length)

    protected val cornerRadius =
        resources.getDimension(R.dimen.onboarding_overlay_arrow_corner_radius)
    protected val overshoot = resources.getDimension(R.dimen.onboarding_overlay_arrow_overshoot)
    protected val verticalStraight =
        resources.getDimension(R.dimen.onboarding_overlay_arrow_vertical_straight)

    /**
     * Arrow tip position, set by each subclass in buildPath before the path is built around it.
     */
    protected val target = PointF(0.0f, 0.0f)

    protected var path = Path()

    protected var pathMeasure = PathMeasure()
    protected var partialPath = Path()
    protected var pathLength: Float = 0f

    protected var animator: ObjectAnimator? = null

    // android studio preview shows the arrow fully drawn
    var drawRatio: Float = if (isInEditMode) 1.0f else 0.0f
        /**
         * The getter and setter are kept from shrinking because ObjectAnimator reaches them by the
         * name "drawRatio". Given a single end value, it also calls the getter to read the start
         * value.
         */
        @Keep get
        @Keep set(value) {
            field = value
            postInvalidateOnAnimation()
        }

    /**
     * Restarts from an empty arrow: any running animation is cancelled, then drawRatio grows to 1
     * after a 400 ms delay over 1000 ms.
     */
    fun startAnimation() {
        animator?.cancel()
        drawRatio = 0.0f
        animator = ObjectAnimator.ofFloat(this, "drawRatio", 1.0f).apply {
            startDelay = ANIMATION_DELAY_MS
            duration = ANIMATION_DURATION_MS
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        partialPath.reset()
        // With drawRatio 0, or before the first layout when pathLength is still 0, the segment is
        // empty and nothing is drawn.
        pathMeasure.getSegment(
            0.0f,
            pathLength * this.drawRatio,
            partialPath,
            true
        )
        canvas.drawPath(partialPath, linePaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        buildPath(right - left, bottom - top)

        // forceClosed is false, so the length covers the open path as built and ends at its last
        // lineTo.
        pathMeasure.setPath(path, false)
        pathLength = pathMeasure.length
    }

    @SuppressLint("SwitchIntDef")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)

        val measuredWidth: Int
        measuredWidth = when (widthMode) {
            // Width takes all the space offered even under AT_MOST, while height is capped at
            // desiredHeight. For example, AT_MOST 500 with desiredHeight 66 measures 500 wide and
            // 66 high.
            MeasureSpec.EXACTLY, MeasureSpec.AT_MOST -> {
                width
            }
            else -> {
                desiredWidth
            }
        }
        val measuredHeight: Int
        measuredHeight = when (heightMode) {
            MeasureSpec.EXACTLY -> {
                height
            }
            MeasureSpec.AT_MOST -> {
                Math.min(height, desiredHeight)
            }
            else -> {
                desiredHeight
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight)
    }
}

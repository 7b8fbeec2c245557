/*
 * Renders a circular badge whose optional outer ring shows progress as a clockwise arc. Each
 * public property writes a saved-state backing field, rebuilds the Paint objects that depend on it
 * and posts a redraw, and onDraw then reads those paints. At construction, layout attributes fill
 * the backing fields, falling back to theme colors and dimension resources, and then all five
 * paints are built. The arc's fill ratio is set through animateRatio, either at once or through an
 * ObjectAnimator. onSizeChanged fixes the circle radius that every drawing step is measured from.
 */
package com.dravafen.igglo.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.annotation.Keep
import com.dravafen.igglo.R
import com.dravafen.igglo.util.getThemeColor
import viewstate.restoreState
import viewstate.saveState
import viewstate.savedState
import kotlin.math.min

/**
 * Draws a filled circle with an inner stroke ring and, when the arc is enabled, an outline circle
 * plus a background arc and a progress arc that starts at 12 o'clock. All configurable values live
 * in savedState delegates so they survive saveState/restoreState.
 */
class CircleArcView : View {

    /**
     * All five paints are lateinit, so rebuildPaints in loadAttributes must run before the first
     * onDraw, or reading one throws UninitializedPropertyAccessException.
     */
    private lateinit var circleFillPaint : Paint
    private lateinit var circleStrokePaint : Paint
    private lateinit var outlinePaint : Paint
    private lateinit var arcPaint : Paint
    private lateinit var arcBackgroundPaint : Paint

    private var _enableArc by savedState(true)
    /**
     * Kept under code shrinking because the ObjectAnimator in animateRatio finds its accessors by
     * the property name "currentRatio". The value is a fraction where 1 fills 355 degrees of the
     * ring.
     */
    @get:Keep @set:Keep private var currentRatio by savedState(0f)
    /**
     * Read by the fill and arc paint builders to choose between the normal and the expired colors.
     * Its accessors are also kept under shrinking.
     */
    @get:Keep @set:Keep private var _expired by savedState(false)
    private var _circleFillColor by savedState(0)
    private var _circleFillColorExpired by savedState(0)
    private var _circleStrokeColor by savedState(0)
    private var _outlineColor by savedState(0)
    private var _arcColor by savedState(0)
    private var _arcColorExpired by savedState(0)
    private var _arcBackgroundColor by savedState(0)
    private var _outlineIsFilled by savedState(false)

    private var _circleStrokeWidth by savedState(0f)
    private var _circleOutlineWidth by savedState(0f)
    private var _arcWidth by savedState(0f)
    private var _arcBackgroundWidth by savedState(0f)

    var enableArc : Boolean
        get() = _enableArc
        set(value) {
            _enableArc = value
            rebuildPaints()
            // postInvalidate may be called off the UI thread. The circle radius keeps its old
            // padding until the next onSizeChanged.
            postInvalidate()
        }

    var expired : Boolean
        get() = _expired
        set(value) {
            _expired = value
            // expired switches both the fill color and the arc color, so those paints must be
            // rebuilt; rebuildPaints renews all five.
            rebuildPaints()
            postInvalidate()
        }

    var circleFillColor : Int
        get() = _circleFillColor
        set(value) {
            _circleFillColor = value
            createCircleFillPaint()
            postInvalidate()
        }

    var circleFillColorExpired : Int
        get() = _circleFillColorExpired
        set(value) {
            _circleFillColorExpired = value
            createCircleFillPaint()
            postInvalidate()
        }

    var circleStrokeColor : Int
        get() = _circleStrokeColor
        set(value) {
            _circleStrokeColor = value
            createCircleStrokePaint()
            postInvalidate()
        }

    var outlineColor : Int
        get() = _outlineColor
        set(value) {
            _outlineColor = value
            createOutlinePaint()
            postInvalidate()
        }

    var arcColor : Int
        get() = _arcColor
        set(value) {
            _arcColor = value
            createArcPaint()
            postInvalidate()
        }

    var arcColorExpired : Int
        get() = _arcColorExpired
        set(value) {
            _arcColorExpired = value
            createArcPaint()
            postInvalidate()
        }

    var arcBackgroundColor : Int
        get() = _arcBackgroundColor
        set(value) {
            _arcBackgroundColor = value
            createArcBackgroundPaint()
            postInvalidate()
        }

    var outlineIsFilled : Boolean
        get() = _outlineIsFilled
        set(value) {
            _outlineIsFilled = value
            createOutlinePaint()
            postInvalidate()
        }

    // The colored circle line
    var circleStrokeWidth : Float
        get() = _circleStrokeWidth
        set(value) {
            _circleStrokeWidth = value
            createCircleStrokePaint()
            postInvalidate()
        }

    var circleOutlineWidth : Float
        get() = _circleOutlineWidth
        set(value) {
            _circleOutlineWidth = value
            createOutlinePaint()
            postInvalidate()
        }

    var arcWidth : Float
        get() = _arcWidth
        set(value) {
            _arcWidth = value
            createArcPaint()
            postInvalidate()
        }

    var arcBackgroundWidth : Float
        get() = _arcBackgroundWidth
        set(value) {
            _arcBackgroundWidth = value
            createArcBackgroundPaint()
            postInvalidate()
        }

	/**
	 * Overwritten in onSizeChanged before circleRadius is derived from it, so this starting value
	 * holds only until the first size change.
	 */
	var internalPadding = arcBackgroundWidth / 2f
    /**
     * Radius of the filled circle, set only in onSizeChanged. The outline, the arcs and the inner
     * stroke ring are all placed relative to it.
     */
    private var circleRadius = 0f
    /**
     * Holds the running ratio animation, if any, so that a new animateRatio call can cancel it.
     */
    private var animator : ObjectAnimator? = null

    companion object {
        /**
         * Writes the animator's current value into currentRatio and asks for a redraw on the next
         * animation frame. It runs from the update listener on every frame of animateRatio.
         */
        private fun updateRatioFromAnimator(view : CircleArcView, animator : ValueAnimator) {
            view.currentRatio = animator.animatedValue as Float
			view.postInvalidateOnAnimation()
        }
    }

    constructor(context: Context) : super(context) {
        // Layout previews show a three-quarter arc.
        if (isInEditMode) {
            currentRatio = .75f
        }
        loadAttributes()
    }

	constructor(context: Context, attrs: AttributeSet)
		: super(context, attrs) {
		if (isInEditMode) {
			currentRatio = .75f
		}
		loadAttributes(attrs)
	}

	/**
	 * Reads every styleable value into the backing fields rather than through the public setters,
	 * so no paint is built from a half-loaded set of values. rebuildPaints at the end then creates
	 * all five paints together.
	 */
	private fun loadAttributes(attributeSet : AttributeSet? = null, defStyleAttr : Int = 0, defStyleRes : Int = 0) {
		val typedArray = context.theme.obtainStyledAttributes(
				attributeSet, R.styleable.CircleArcView, defStyleAttr, defStyleRes)

		try {
            _circleFillColor =
                    typedArray.getColor(R.styleable.CircleArcView_circleFillColor,
                            getThemeColor(R.color.active_circle_fill))

            _circleFillColorExpired =
                    typedArray.getColor(R.styleable.CircleArcView_circleFillColorExpired,
                            getThemeColor(R.color.expired_circle_fill))

            _circleStrokeColor =
                    typedArray.getColor(R.styleable.CircleArcView_circleStrokeColor,
                            getThemeColor(R.color.white))

            _outlineColor =
                    typedArray.getColor(R.styleable.CircleArcView_outlineColor,
                            getThemeColor(R.color.hint_of_gray))

            _arcColor =
                    typedArray.getColor(R.styleable.CircleArcView_arcColor,
                            getThemeColor(R.color.tealish))

            _arcColorExpired =
                    typedArray.getColor(R.styleable.CircleArcView_arcColorExpired,
                            getThemeColor(R.color.expired_circle_text_background))

			_arcBackgroundColor =
					typedArray.getColor(R.styleable.CircleArcView_arcBackgroundColor,
							getThemeColor(R.color.white))

			_outlineIsFilled =
					typedArray.getBoolean(R.styleable.CircleArcView_outlineIsFilled, false)

            _circleStrokeWidth =
                    typedArray.getDimension(R.styleable.CircleArcView_circleStrokeWidth,
                            resources.getDimension(R.dimen.map_circle_stroke_width))

            _circleOutlineWidth =
                    typedArray.getDimension(R.styleable.CircleArcView_circleOutlineWidth,
                            resources.getDimension(R.dimen.map_circle_outline_stroke_width))

            _arcWidth =
                    typedArray.getDimension(R.styleable.CircleArcView_arcWidth,
                            resources.getDimension(R.dimen.map_circle_arc_width))

            _arcBackgroundWidth =
                    typedArray.getDimension(R.styleable.CircleArcView_arcBackgroundWidth,
                            resources.getDimension(R.dimen.map_circle_arc_background_width))

		} finally {
			// Recycled in finally so the TypedArray is returned even if a read throws.
			typedArray.recycle()
		}

        rebuildPaints()
	}

    private fun createArcBackgroundPaint() {
        val paint = Paint()
        paint.color = arcBackgroundColor
        paint.strokeWidth = arcBackgroundWidth
        paint.isAntiAlias = true
        // Round caps give both ends of the arc rounded tips.
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
        arcBackgroundPaint = paint
    }

    private fun createArcPaint() {
        val paint = Paint()
        paint.color = if (expired) arcColorExpired else arcColor
        paint.strokeWidth = arcWidth
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
        arcPaint = paint
    }

    private fun createCircleFillPaint() {
        val paint = Paint()
        paint.color = if (expired) circleFillColorExpired else circleFillColor
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        circleFillPaint = paint
    }

    private fun createCircleStrokePaint() {
        val paint = Paint()
        paint.color = circleStrokeColor
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = circleStrokeWidth
        circleStrokePaint = paint
    }

    private fun createOutlinePaint() {
        val paint = Paint()
        // The paint's color gets only the RGB bits, and the alpha from outlineColor is applied
        // separately below, so the finished paint carries the same ARGB value as outlineColor.
        paint.color = outlineColor and 0xffffff // First 8 bits are alpha, strip them
        paint.isAntiAlias = true
        // When filled, the outline paint also fills the disk under the arcs; the fill circle drawn
        // later covers its center.
        paint.style = if (outlineIsFilled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        paint.strokeWidth = circleOutlineWidth
        paint.alpha = Color.alpha(outlineColor)
        outlinePaint = paint
    }

    /**
     * Rebuilds every paint from the current property values. This is needed after loading
     * attributes, after a restore, and when a value that several paints depend on changes.
     */
    private fun rebuildPaints() {
        createCircleFillPaint()
        createCircleStrokePaint()
        createOutlinePaint()
        createArcPaint()
        createArcBackgroundPaint()
    }

    /**
     * Cancels any running animation first so two animators never write currentRatio at once. With
     * animation, the ratio moves from 90% of the target to the target over one second, slowing
     * near the end: a target of 0.5 animates from 0.45 to 0.5. Without animation, the value is set
     * at once and a redraw is posted.
     */
    fun animateRatio(ratio : Float, shouldAnimate : Boolean) {
        animator?.cancel()
        animator = null

        if (shouldAnimate) {
            val animator = ObjectAnimator.ofFloat(this, "currentRatio",
                    ratio * .9f, ratio)
            animator.interpolator = DecelerateInterpolator()
            animator.duration = 1000L
            // The listener writes the value itself and posts an animation-frame redraw, so each
            // frame is drawn even though currentRatio's setter does not invalidate.
            animator.addUpdateListener { updateRatioFromAnimator(this, it) }
            animator.start()
            this.animator = animator
        }
        else {
            currentRatio = ratio
            postInvalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cx = width / 2f
        val cy = height / 2f

        // The outline stroke is centered on this radius, so with width w it spans from
        // circleRadius out to circleRadius + w, just outside the fill circle. Both arcs share the
        // same center line.
        val outlineRadius = circleRadius + circleOutlineWidth / 2f
        val ratio = currentRatio
        // The full sweep is 355 degrees, not 360. A ratio of 0.75 gives 266.25 degrees, drawn
        // clockwise from -90.
        val sweepAngle = 355f * ratio

        // Order matters: the outline comes first, then the full background arc, then the progress
        // arc over it. Only after these come the fill circle and the inner ring, which cover
        // everything inside circleRadius.
        if (enableArc) {
            canvas.drawCircle(cx, cy, outlineRadius, outlinePaint)
            canvas.drawArc(cx - outlineRadius, cy - outlineRadius, cx + outlineRadius,
                    cy + outlineRadius, -90f, 355f,
                    false, arcBackgroundPaint)
            canvas.drawArc(cx - outlineRadius, cy - outlineRadius, cx + outlineRadius,
                    cy + outlineRadius, -90f, sweepAngle,
                    false, arcPaint)
        }

        // The inner filled circle (actual main circle)
        canvas.drawCircle(cx, cy, circleRadius, circleFillPaint)

        // The inner colored circle (inside the circle border)
        val strokeRadius = circleRadius - circleStrokeWidth / 2f
        // Pulling the radius in by half the stroke width keeps the whole stroke ring inside the
        // fill circle's edge.
        canvas.drawCircle(cx, cy, strokeRadius, circleStrokePaint)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        super.onRestoreInstanceState(restoreState(state))

        // Paints are built from the property values, so they are rebuilt after a restore to match
        // the restored colors, widths and expired flag.
        rebuildPaints()
    }

    override fun onSaveInstanceState(): Parcelable = saveState(super.onSaveInstanceState())

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)

        // With the arc, the full outline width is reserved so the outline's outer edge lands on
        // the view's bound. Without the arc, half the stroke width is reserved.
        internalPadding = if (enableArc) circleOutlineWidth else circleStrokeWidth / 2f

        // Example: a 100 by 80 view with a 6 px outline and the arc enabled gives radius = 40 - 6
        // = 34, and the outline reaches 34 + 6 = 40, half the smaller side. Only this method
        // recomputes the radius.
        circleRadius = min(w, h) / 2f - internalPadding
	}
}

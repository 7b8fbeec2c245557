/*
 * Draws a two-position pill switch with a home circle on the left and a profile circle on the
 * right, all of its visuals derived from one float, animationTime, where 0 means LEFT and 1 means
 * RIGHT. Taps toggle, horizontal drags set animationTime directly, and a release snaps to the half
 * of the view the finger lifted in. Every state change goes through animateTo, which publishes a
 * SwitchEvent on switchEvents before an ObjectAnimator moves animationTime over 450 ms.
 * onSizeChanged computes all bounds, the line start and the thumb travel, so drawing relies on it
 * having run.
 */
package com.dravafen.igglo.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import androidx.annotation.Keep
import com.dravafen.igglo.R
import com.dravafen.igglo.util.distance
import com.dravafen.igglo.util.evaluateArgb
import com.dravafen.igglo.util.getThemeColor
import com.dravafen.igglo.util.square
import com.dravafen.igglo.view.MapProfileSwitch.State.LEFT
import com.dravafen.igglo.view.MapProfileSwitch.State.RIGHT
import com.jakewharton.rxrelay2.BehaviorRelay
import viewstate.restoreState
import viewstate.saveState
import viewstate.savedState

/**
 * A switch between a home and a profile state that can be tapped or dragged.
 */
class MapProfileSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    View(context, attrs) {

    /**
     * userInitiated is false for the initial value, for restores and for snap-backs after an
     * abandoned gesture; it is true for toggles and finished drags.
     */
    data class SwitchEvent(val newState: State, val userInitiated: Boolean)

    /**
     * LEFT corresponds to animationTime 0 and the home circle; RIGHT corresponds to 1 and the
     * profile circle.
     */
    enum class State {
        LEFT,
        RIGHT
    }

    private val padding = resources.getDimensionPixelSize(R.dimen.map_profile_switch_padding)
    private val lineWidth = resources.getDimensionPixelSize(R.dimen.map_profile_switch_line_width)

    private val highlightSize =
        resources.getDimensionPixelSize(R.dimen.map_profile_switch_highlight_size)
    private val spacing = resources.getDimensionPixelSize(R.dimen.map_profile_switch_spacing)

    private var homeIcon: Drawable = resources.getDrawable(R.drawable.ic_home_icon_red, context.theme)
    private var profileIcon: Drawable = resources.getDrawable(R.drawable.ic_profile_icon_red, context.theme)

    private val accentColor = getThemeColor(R.color.watermelon)
    private val whiteColor = getThemeColor(R.color.white)
    private val accentPressedColor = getThemeColor(R.color.watermelon_darker)

    // Time range in which the connecting line is drawn
    private val progressRange = 1.0f..1.6f

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val radius = highlightSize / 2f
    /**
     * Puts lineStart.y half a stroke inside the bottom edge of the circles, so the connecting line
     * runs along their lower edge.
     */
    private val thumbOffset = radius - lineWidth / 2f

    private val linePaint = Paint().apply {
        color = getThemeColor(R.color.white)
        strokeWidth = lineWidth.toFloat()
        isAntiAlias = true
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }
    private val whitePaint = Paint().apply {
        color = getThemeColor(R.color.white)
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val accentPaint = Paint().apply {

        color = getThemeColor(R.color.watermelon)
        isAntiAlias = true
        style = Paint.Style.FILL
    }
    private val accentPressedPaint = Paint().apply {
        color = getThemeColor(R.color.watermelon_darker)
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val leftBounds = RectF()
    private val rightBounds = RectF()
    private val lineStart = PointF()

    private var thumbTravel = 0f

    /**
     * Held by the savedState delegate, so onSaveInstanceState and onRestoreInstanceState carry it;
     * it starts as LEFT.
     */
    private var currentState: State by savedState(State.LEFT)

    var animationTime = 0f
        @Keep
        get
        @Keep
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * Holds the animator started by animateTo and is set back to null when that animator ends or
     * is cancelled.
     */
    private var animator: Animator? = null

    init {
        setPadding(padding, padding, padding, padding)
    }

    /**
     * While this is true, touch handling starts neither drags nor toggles.
     */
    private val animationInProgress
        get() = animator?.isRunning ?: false

    /**
     * A null downX means no gesture is being tracked; dragging turns true once horizontal movement
     * passes the touch slop.
     */
    private var downX: Float? = null
    private var downY: Float? = null
    private var dragging = false

    /**
     * Seeded with the current state, so a subscriber gets it at once; it is null in the layout
     * editor, which is why every emit uses a safe call.
     */
    var switchEvents: BehaviorRelay<SwitchEvent>? =
        if (isInEditMode) null else BehaviorRelay.createDefault(SwitchEvent(currentState, false))

    /**
     * With animate set, this re-runs animateTo on the unchanged currentState, which moves a partly
     * dragged animationTime back to its end and reports the event as not user-initiated.
     */
    private fun resetDrag(animate: Boolean = true) {
        downX = null
        downY = null
        dragging = false
        isPressed = false

        postInvalidate()

        if (animate) {
            animateTo(currentState, userInitiated = false)
        }
    }

    /**
     * Picks the state from the half of the view where the finger lifted: with width 200, x 99
     * gives LEFT and x 100 gives RIGHT.
     */
    private fun finishDrag(x: Float) {
        downX = null
        downY = null
        dragging = false

        val newState = if (x < width / 2) LEFT else RIGHT

        animateTo(newState)

        postInvalidate()
    }

    /**
     * Insets the box by half the stroke width, so the arc's stroke stays inside the circle's box.
     */
    private fun drawArc(
        canvas: Canvas, bounds: RectF, arcInset: Float, angle: Float, sweep: Float
    ) {

        canvas.drawArc(
            bounds.left + arcInset, bounds.top + arcInset, bounds.right - arcInset, bounds.bottom - arcInset,
            angle, sweep, false, linePaint
        )
    }

    /**
     * Draws the white outline as a window that slides along a path, from time to progressTomorrow
     * (0.9 apart): 0..1 is the left ring, 1..1.6 the line under both circles, and 1.6..2.6 the
     * right ring. At frame time 0.5, time is 0.85 and progressTomorrow is 1.75, which gives a 54°
     * tail of the left ring, the full line and the first 54° of the right ring.
     */
    private fun drawFrame(canvas: Canvas, animationTime: Float) {
        val arcInset = lineWidth / 2f

        // At frame time −0.5 (switch at LEFT), time is about −0.85 and only the full left ring is
        // drawn; at 1.5 (RIGHT), time is about 2.55 and only the full right ring is drawn.
        val time = animationTime * 1.6999999f
        val progressTomorrow = time + 0.9f

        //arc 1
        if (time < 1f) {
            val angle = 90f
            // The left ring is erased starting from its bottom point (90°): it is full at time ≤
            // 0, half at 0.5 and gone at 1.
            val sweep = 360f - (time / 1f).coerceIn(0f, 1f) * 360f
            drawArc(
                canvas, leftBounds, arcInset, angle, sweep
            )
        }
        //line
        if (time in progressRange || progressTomorrow in progressRange ||
            time < progressRange.start && progressTomorrow > progressRange.endInclusive
        ) {
            // Each end maps its path position in 1..1.6 linearly, clamped, onto the span from the
            // left centre to the right centre, so the segment grows out of the left side and
            // retracts into the right.
            canvas.drawLine(
                lineStart.x + (((time) - 1f) / 0.6f).coerceIn(0f, 1f) * thumbTravel, lineStart.y,
                lineStart.x + (((progressTomorrow) - 1f) / 0.6f).coerceIn(0f, 1f) * thumbTravel, lineStart.y, linePaint
            )
        }

        //arc 2
        if (progressTomorrow > 1.6f) {
            val angle = 90f
            // The start angle 90 − sweep together with the sweep always gives an arc that ends at
            // the bottom point; a sweep of 54° covers 36°..90°.
            val sweep = (((progressTomorrow) - 1f - 0.6f) / 1f).coerceIn(0f, 1f) * 360f
            val anlgd = 90f
            drawArc(
                canvas, rightBounds, arcInset, angle - sweep, anlgd - (angle - sweep)
            )
        }
    }

    /**
     * The touch handler calls this only when no animation is running, but a direct call interrupts
     * one through animateTo.
     */
    fun toggle() {
        animateTo(if (currentState == LEFT) RIGHT else LEFT)
    }

    /**
     * Commits and publishes the state before animating, even when it is unchanged. The animation
     * runs from the current animationTime, so an interrupted or dragged position carries on from
     * where it is, always over 450 ms.
     */
    fun animateTo(newState: State, userInitiated: Boolean = true) {
        currentState = newState
        switchEvents?.accept(SwitchEvent(currentState, userInitiated))
        val destination = if (currentState == LEFT) 0f else 1f
        // Cancelling fires the old listener's onAnimationEnd, which clears the field before the
        // new animator is stored below.
        animator?.cancel()
        ObjectAnimator.ofFloat(this, "animationTime", animationTime, destination).apply {
            duration = 450
            interpolator = LinearInterpolator()
        }.apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    animator = null
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }.also { it.start() }.also {
            animator = it
        }
    }

    /**
     * Derives separate clocks from animationTime for the disc fills, the outline and the icon
     * tints. A white disc under a circle marks the unselected side. An accent disc, the colour of
     * the background, grows over the left disc and shrinks off the right one as animationTime
     * moves between 0 and 1.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val radius = radius
        // Reaches 1 at animationTime 0.35, so the left accent disc covers the white disc early in
        // the travel; at 0.2 it has 0.57 of the radius.
        val iconAnimationTime = animationTime / .35f
        // Maps 0..1 to −0.5..1.5, which runs past both ends of drawFrame's path, so at rest the
        // outline lies fully on one ring.
        val frameAnimationTime = (animationTime - 0.5f) * 2f + 0.5f

        if (animationTime < 1f) {
            canvas.drawCircle(leftBounds.centerX(), leftBounds.centerY(), radius * 0.99f, whitePaint)
        }
        if (animationTime > 0f && animationTime < 1f) {
            // grows to the full radius by time .35f
            val animatedRadius = radius * iconAnimationTime.coerceIn(0f, 1f)
            canvas.drawCircle(leftBounds.centerX(), leftBounds.centerY(), animatedRadius, if (isPressed) accentPressedPaint else accentPaint)
        }
        if (animationTime > 0f) {
            canvas.drawCircle(rightBounds.centerX(), rightBounds.centerY(), radius * 0.99f, whitePaint)
        }
        // At animationTime 0.2 the right accent radius is 0.8/0.35, clamped to the full radius, so
        // the white disc beneath stays hidden until animationTime passes 0.65.
        if (animationTime > 0f && animationTime < 1f) {
            // shrinks from the full radius during the last .35f of the time
            val animatedRadius = radius * ((1f - animationTime) / .35f).coerceIn(0f, 1f)
            canvas.drawCircle(rightBounds.centerX(), rightBounds.centerY(), animatedRadius, if (isPressed) accentPressedPaint else accentPaint)
        }

        drawFrame(canvas, frameAnimationTime)

        // When pressed, a darker accent is used for the discs and icon tints, to match the pressed
        // background.
        val accColor = if (isPressed) accentPressedColor else accentColor
        val fillColor = evaluateArgb(animationTime, accColor, whiteColor)

        homeIcon.setTint(fillColor)
        homeIcon.draw(canvas)
        // Mirrors the home tint fraction from the right end: it is 0 at animationTime 1 and
        // reaches 1 at 0.65.
        val outputAnimationTime = (1.0f - animationTime) / .35f
        profileIcon.setTint(evaluateArgb(outputAnimationTime, accColor, whiteColor))

        profileIcon.draw(canvas)
    }

    /**
     * The desired size fits two highlight circles with spacing between them plus padding on all
     * sides: highlight 40, padding 4 and spacing 10 give 98 by 48. AT_MOST caps the size at that
     * value, EXACTLY keeps the parent's size, and any other mode uses the desired size.
     */
    @SuppressLint("SwitchIntDef")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        var heightSize = MeasureSpec.getSize(heightMeasureSpec)

        val desiredWidth = highlightSize * 2 + padding * 2 + spacing
        val desiredHeight = highlightSize + padding * 2

        //Measure Width
        when (widthMode) {
            MeasureSpec.EXACTLY -> {
                //Must be this size
            }
            MeasureSpec.AT_MOST -> {
                //Can't be bigger than...
                widthSize = Math.min(desiredWidth, widthSize)
            }
            else -> {
                //Be whatever you want
                widthSize = desiredWidth
            }
        }

        //Measure Height
        when (heightMode) {
            MeasureSpec.EXACTLY -> {
                //Must be this size
            }
            MeasureSpec.AT_MOST -> {
                //Can't be bigger than...
                heightSize = Math.min(desiredHeight, heightSize)
            }
            else -> {
                //Be whatever you want
                heightSize = desiredHeight
            }
        }

        //MUST CALL THIS
        setMeasuredDimension(widthSize, heightSize)
    }


    /**
     * restoreState reads currentState back and returns the part meant for super. animationTime
     * then jumps to the matching end without animating, and the state is re-emitted as not
     * user-initiated.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val newState = restoreState(state)
        super.onRestoreInstanceState(newState)
        animationTime = if (currentState == LEFT) 0f else 1f
        switchEvents?.accept(SwitchEvent(currentState, false))
    }

    /**
     * Wraps the superclass state so that currentState is saved along with it.
     */
    override fun onSaveInstanceState() = saveState(super.onSaveInstanceState())

    /**
     * The background is a pill with corners of h/2, and its drawable changes when pressed. The
     * circles sit in the padded left and right corners, and the icons are centred on them at their
     * intrinsic size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // pressed-state background selector
        val stateList = StateListDrawable()
        val backgroundPressed = GradientDrawable().apply {
            cornerRadius = h / 2f
            setColor(getThemeColor(R.color.watermelon_darker))
        }
        stateList.addState(intArrayOf(android.R.attr.state_pressed), backgroundPressed)
        val backgroundNormal = GradientDrawable().apply {
            cornerRadius = h / 2f
            setColor(getThemeColor(R.color.watermelon))
        }
        // An empty state set matches every state, so it has to come after the pressed entry to act
        // as the fallback.
        stateList.addState(intArrayOf(), backgroundNormal)
        background = stateList
        leftBounds.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            paddingLeft + radius * 2f,
            paddingTop + radius * 2f
        )
        rightBounds.set(
            w - radius * 2f - paddingRight.toFloat(),
            paddingTop.toFloat(),
            w.toFloat() - paddingRight,
            paddingTop + radius * 2f
        )

        lineStart.set(leftBounds.centerX(), leftBounds.centerY() + thumbOffset)
        // With width 98, radius 20 and padding 4, the centres are at 24 and 74, so thumbTravel is
        // 50.
        thumbTravel = rightBounds.centerX() - leftBounds.centerX()


        homeIcon.setBounds(
            leftBounds.centerX().toInt() - homeIcon.intrinsicWidth / 2,
            leftBounds.centerY().toInt() - homeIcon.intrinsicHeight / 2,
            leftBounds.centerX().toInt() + homeIcon.intrinsicWidth / 2,
            leftBounds.centerY().toInt() + homeIcon.intrinsicHeight / 2
        )
        // onDraw overwrites this tint on every frame.
        homeIcon.setTint(getThemeColor(R.color.white))

        profileIcon.setBounds(
            rightBounds.centerX().toInt() - profileIcon.intrinsicWidth / 2,
            rightBounds.centerY().toInt() - profileIcon.intrinsicHeight / 2,
            rightBounds.centerX().toInt() + profileIcon.intrinsicWidth / 2,
            rightBounds.centerY().toInt() + profileIcon.intrinsicHeight / 2
        )
        profileIcon.setTint(getThemeColor(R.color.white))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        // A local copy allows the null check to smart-cast, which a mutable property does not.
        val tmpDownX = downX
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (tmpDownX != null) {
                    if (!dragging) {
                        val dragDistance = Math.abs(event.x - tmpDownX)
                        if (dragDistance > touchSlop && !animationInProgress) {
                            dragging = true
                            dragTo(event.x)
                        }
                    } else {
                        dragTo(event.x)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                isPressed = false
                if (dragging) {
                    finishDrag(event.x)
                } else {
                    // A release close to the DOWN point counts as a tap: the gesture is cleared
                    // without a snap-back, and toggle runs only if no animation is live. Any other
                    // release moves back to currentState.
                    if (tmpDownX != null && downY != null &&
                        distance(tmpDownX, downY!!, event.x, event.y) < square(touchSlop)
                    ) {
                        resetDrag(false)
                        if (!animationInProgress) {
                            toggle()
                        }
                    } else {
                        resetDrag()
                    }
                }

            }
            // Moves back to the current end only if a drag had changed animationTime; otherwise it
            // only clears the gesture.
            MotionEvent.ACTION_CANCEL -> resetDrag(dragging)
            else -> return false
        }
        return true
    }

    /**
     * Maps finger x to animationTime. With width 98 and radius 20, availableWidth is 78, so x 49
     * gives (49 − 10)/78 = 0.5. A drag that meets a running animation or a zero width is dropped
     * and moved back.
     */
    private fun dragTo(x: Float) {
        if (animationInProgress || width == 0) {
            resetDrag()
        } else {
            val availableWidth = width - radius
            if (availableWidth > 0) {
                animationTime = ((x - radius / 2f) / availableWidth).coerceIn(0f, 1f)
                postInvalidate()
            }
        }
    }

    private companion object
}

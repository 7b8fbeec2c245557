/*
 * Draws one expanding, fading ring around a circle of given size, centered in the view.
 * startAnimation drives the waveRadius and waveAlpha properties by name for 600 ms, and each
 * radius step requests a redraw; onDraw paints a stroke whose inner edge hugs the circle and whose
 * width grows with the radius. Only the circle size is kept in saved state.
 */
package com.dravafen.igglo.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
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

class WaveAnimationView(context: Context, attrs: AttributeSet) : View(context, attrs) {
	private var circleSizeState by savedState(0f)
	private val wavePaint = Paint()
	private var animatorSet = AnimatorSet()
	private var outlineWidth = 0f
	
	init {
		wavePaint.isAntiAlias = true
		wavePaint.style = Paint.Style.STROKE
		wavePaint.color = getThemeColor(R.color.tealish_30)
		outlineWidth = resources.getDimensionPixelSize(R.dimen.map_circle_outline_width).toFloat()
		
		isSaveEnabled = true
	}
	
	fun stopAnimation() {
		animatorSet.end()
	}
	
	fun startAnimation() {
		// The radius grows from the circle size to 1.7 times it, so a size of 100 ends with a ring
		// 70 wide; alpha fades from 0.4 to 0.
		val radiusAnimator = ObjectAnimator.ofFloat(this, "waveRadius", getCircleSize(), getCircleSize() * 1.7f)
		val alphaAnimator = ObjectAnimator.ofFloat(this, "waveAlpha", 0.4f, 0.0f)
		
		// A fresh set per wave, so the animators of earlier waves do not pile up in it.
		animatorSet = AnimatorSet()
		animatorSet.interpolator = DecelerateInterpolator(0.7f)
		animatorSet.duration = 600
		animatorSet.playTogether(radiusAnimator, alphaAnimator)
		animatorSet.start()
		
		// Each radius frame schedules a redraw, which also covers the alpha change animated
		// alongside it.
		radiusAnimator.addUpdateListener { postInvalidateOnAnimation() }
	}
	
	fun getCircleSize(): Float = circleSizeState
	
	fun setCircleSize(r: Float) {
		if (circleSizeState != r) {
			circleSizeState = r
			// Nothing is drawn while alpha is zero, so a redraw is only requested when a wave is
			// visible.
			if (waveAlpha > 0f) {
				postInvalidate()
			}
		}
	}
	
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		if (waveAlpha > 0) {
			wavePaint.strokeWidth = waveRadius - getCircleSize()
			wavePaint.alpha = (waveAlpha * 255).toInt()
			// With size 100, radius 130 and stroke 30, the centerline sits at 115 plus half the
			// outline, so the ring spans from just outside the circle's outline to the current
			// wave radius.
			canvas.drawCircle(
				width / 2f, height / 2f,
				getCircleSize() + wavePaint.strokeWidth / 2f + outlineWidth / 2f, wavePaint
			)
		}
	}
	
	override fun onSaveInstanceState(): Parcelable? =
			super.onSaveInstanceState().let { saveState(it) }
	
	override fun onRestoreInstanceState(state: Parcelable) {
		super.onRestoreInstanceState(restoreState(state))
	}
	
	/**
	 * Kept from code shrinking because ObjectAnimator finds these accessors by their property
	 * names at runtime.
	 */
	@get:Keep @set:Keep
	var waveAlpha = 0f
	
	@get:Keep @set:Keep
	var waveRadius = 0f
}

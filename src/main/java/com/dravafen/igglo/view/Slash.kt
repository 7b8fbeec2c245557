/*
 * Draws one anti-aliased diagonal line across the view, with color, width and lean read from XML
 * attributes and changeable through the public properties. The backing fields live in saved state,
 * while the stroke Paint is derived from them and rebuilt whenever color or width change, and
 * again after a restore, since the paint itself is not saved.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import com.dravafen.igglo.R
import com.dravafen.igglo.util.getThemeColor
import viewstate.restoreState
import viewstate.saveState
import viewstate.savedState

/** Simplest slash, a thick line that cuts the view from corner to corner. */
class Slash(context: Context, attrs: AttributeSet) : View(context, attrs) {
	/**
	 * Backing fields held in saved state; the public properties below wrap them so changes also
	 * refresh the paint and redraw.
	 */
	private var _strokeColor by savedState(0)
	private var _strokeWidth by savedState(0f)
	private var _leanTo by savedState(SlashLeanDirection.LEFT)
	private lateinit var stroke: Paint
	
	init {
		readAttributes(attrs)
	}
	
	private fun readAttributes(attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
		val typedArray = context.theme.obtainStyledAttributes(
			attrs,
			R.styleable.slash, defStyleAttr, defStyleRes
		)
		try {
			_strokeColor = typedArray.getColor(R.styleable.slash_slashStrokeColor, getThemeColor(R.color.eggplant_two))
			_strokeWidth = typedArray.getDimension(R.styleable.slash_slashStrokeWidth, resources.getDimension(R.dimen.slash_view_default_stroke_width))
			// The stored integer indexes the enum's values, so 2 selects START; a value outside 0
			// to 3 throws.
			_leanTo = SlashLeanDirection.values()[typedArray.getInt(R.styleable.slash_slashLeanTo, SlashLeanDirection.LEFT.ordinal)]
		} finally {
			typedArray.recycle()
		}
		// Built only after all fields are read, because onDraw needs the lateinit paint to exist.
		updateStrokePaint()
	}
	
	private fun updateStrokePaint() {
		stroke = Paint().apply {
			color = _strokeColor
			isAntiAlias = true
			style = Paint.Style.STROKE
			strokeWidth = _strokeWidth
			strokeCap = Paint.Cap.SQUARE
		}
	}
	
	var strokeColor: Int
		get() = _strokeColor
		set(value) {
			_strokeColor = value
			updateStrokePaint()
			postInvalidate()
		}
	
	var strokeWidth: Float
		get() = _strokeWidth
		set(value) {
			_strokeWidth = value
			updateStrokePaint()
			postInvalidate()
		}
	
	var leanTo: SlashLeanDirection
		get() = _leanTo
		set(value) {
			_leanTo = value
			// Only the line direction changes, and the paint does not depend on it, so no rebuild
			// is needed.
			postInvalidate()
		}
	
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		
		val isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
		// END leans to the left only in RTL layouts
		if (_leanTo == SlashLeanDirection.LEFT || (_leanTo == SlashLeanDirection.END && isRtl) ||
			(_leanTo == SlashLeanDirection.START && !isRtl))
			// Both ends are inset by the full stroke width so the square caps stay inside the
			// view: width 100 and stroke 4 draw from x 4 to x 96.
			canvas.drawLine(0f + _strokeWidth, 0f + _strokeWidth, width - _strokeWidth, height - _strokeWidth, stroke)
		else
			canvas.drawLine(width - _strokeWidth, 0f + _strokeWidth, 0f + _strokeWidth, height - _strokeWidth, stroke)
	}
	
	override fun onSaveInstanceState(): Parcelable? =
		super.onSaveInstanceState().let { state ->
			saveState(state)
		}
	
	override fun onRestoreInstanceState(state: Parcelable) {
		super.onRestoreInstanceState(restoreState(state))
		// Restoring refills the fields but not the paint, so it is rebuilt from them here.
		updateStrokePaint()
	}
}

/*
 * A ViewPager whose swiping can be switched off through swipingEnabled, set from XML or at
 * runtime. When it is off, both touch hooks return false, so the pager neither intercepts gestures
 * from its children nor pages on drag.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.dravafen.igglo.R

class ViewPagerWithSwipeControl(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
	var swipingEnabled: Boolean = true
	
	init {
		readAttributes(attrs)
	}
	
	private fun readAttributes(attrs: AttributeSet, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
		val typedArray = context.theme.obtainStyledAttributes(
			attrs,
			R.styleable.viewPagerWithSwipeControl, defStyleAttr, defStyleRes
		)
		try {
			swipingEnabled = typedArray.getBoolean(R.styleable.viewPagerWithSwipeControl_swipingEnabled, true)
		} finally {
			typedArray.recycle()
		}
	}
	
	override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
		return if (this.swipingEnabled)
			super.onInterceptTouchEvent(event)
		else
			false
	}
	
	override fun onTouchEvent(event: MotionEvent): Boolean {
		// The && short-circuits, so the pager's own touch handling never runs while swiping is
		// off.
		return this.swipingEnabled && super.onTouchEvent(event)
	}
}

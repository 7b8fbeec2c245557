/*
 * Builds an arrow that runs down the left edge, bends right through a quarter arc and ends in a
 * right-pointing head at the bottom-right.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet

class OnboardingArrowDownRight(context: Context, attrs: AttributeSet) :
    OnboardingArrowBase(context, attrs) {

    /**
     * Sized so the path's top lands on strokeWidth. With cornerRadius 20, overshoot 30,
     * strokeWidth 4 and arrowHeadWidthHalf 8, height 66 gives target.y 54 and a start at 54 − 20 −
     * 30 = 4.
     */
    override val desiredHeight = (cornerRadius + overshoot + 2 * strokeWidth + arrowHeadWidthHalf).toInt()
    override val desiredWidth = desiredHeight

    override fun buildPath(width: Int, height: Int) {
        this.target.set(
            width - strokeWidth,
            height - strokeWidth - arrowHeadWidthHalf
        )

        with(path) {
            reset()
            moveTo(strokeWidth, this@OnboardingArrowDownRight.target.y - this@OnboardingArrowDownRight.cornerRadius - this@OnboardingArrowDownRight.overshoot)
            lineTo(strokeWidth, this@OnboardingArrowDownRight.target.y - this@OnboardingArrowDownRight.cornerRadius)
            // The oval is cornerRadius wide, so the arc sweeps counter-clockwise from its left
            // point (strokeWidth, target.y − cornerRadius/2) to its bottom point. arcTo first
            // joins that start point with a straight line.
            arcTo(
                strokeWidth,
                this@OnboardingArrowDownRight.target.y - this@OnboardingArrowDownRight.cornerRadius,
                strokeWidth + this@OnboardingArrowDownRight.cornerRadius,
                this@OnboardingArrowDownRight.target.y,
                180.0f, -90.0f, false
            )
            // Shaft to the head base, then the head outline: upper barb, tip, lower barb and back
            // to the base.
            lineTo(this@OnboardingArrowDownRight.target.x - arrowHeadLength, this@OnboardingArrowDownRight.target.y)
            lineTo(this@OnboardingArrowDownRight.target.x - arrowHeadLength, this@OnboardingArrowDownRight.target.y - arrowHeadWidthHalf)
            lineTo(this@OnboardingArrowDownRight.target.x, this@OnboardingArrowDownRight.target.y)
            lineTo(this@OnboardingArrowDownRight.target.x - arrowHeadLength, this@OnboardingArrowDownRight.target.y + arrowHeadWidthHalf)
            lineTo(this@OnboardingArrowDownRight.target.x - arrowHeadLength, this@OnboardingArrowDownRight.target.y)
        }
    }
}

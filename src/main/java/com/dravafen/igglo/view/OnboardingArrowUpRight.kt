/*
 * Builds an arrow that rises along the left edge, bends right and ends in a right-pointing head
 * near the top-right. The tip is lowered by arrowHeadWidthHalf so the upper barb stays inside the
 * view.
 */
package com.dravafen.igglo.view

import android.content.Context
import android.util.AttributeSet

class OnboardingArrowUpRight(context: Context, attrs: AttributeSet) :
    OnboardingArrowBase(context, attrs) {

    /**
     * With cornerRadius 20, overshoot 30, strokeWidth 4 and arrowHeadWidthHalf 8, target.y is 12
     * and the start is 12 + 20 + 30 = 62. This leaves strokeWidth below it in a 66 px view.
     */
    override val desiredHeight = (cornerRadius + overshoot + 2 * strokeWidth + arrowHeadWidthHalf).toInt()
    override val desiredWidth = desiredHeight

    override fun buildPath(width: Int, height: Int) {
        this.target.set(
            width - strokeWidth,
            strokeWidth + arrowHeadWidthHalf
        )

        with (path) {
            reset()
            moveTo(strokeWidth, this@OnboardingArrowUpRight.target.y + this@OnboardingArrowUpRight.cornerRadius + this@OnboardingArrowUpRight.overshoot)
            lineTo(strokeWidth, this@OnboardingArrowUpRight.target.y + this@OnboardingArrowUpRight.cornerRadius)
            // A +90 sweep runs clockwise from the oval's left point up to its top point
            // (strokeWidth + cornerRadius/2, target.y), where the shaft continues right.
            arcTo(
                strokeWidth, this@OnboardingArrowUpRight.target.y, strokeWidth + this@OnboardingArrowUpRight.cornerRadius,
                this@OnboardingArrowUpRight.target.y + this@OnboardingArrowUpRight.cornerRadius, 180.0f, 90.0f, false
            )
            lineTo(this@OnboardingArrowUpRight.target.x - arrowHeadLength, this@OnboardingArrowUpRight.target.y)
            lineTo(this@OnboardingArrowUpRight.target.x - arrowHeadLength, this@OnboardingArrowUpRight.target.y - arrowHeadWidthHalf)
            lineTo(this@OnboardingArrowUpRight.target.x, this@OnboardingArrowUpRight.target.y)
            lineTo(this@OnboardingArrowUpRight.target.x - arrowHeadLength, this@OnboardingArrowUpRight.target.y + arrowHeadWidthHalf)
            lineTo(this@OnboardingArrowUpRight.target.x - arrowHeadLength, this@OnboardingArrowUpRight.target.y)
        }
    }
}
